// Stand-in for the Bukkit API: a kind of potion effect.
package org.bukkit.potion;

public class PotionEffectType {
	public static final PotionEffectType BLINDNESS = new PotionEffectType("BLINDNESS");
	private final String name;

	private PotionEffectType(String name) {
		this.name = name;
	}

	public PotionEffect createEffect(int duration, int amplifier) {
		return new PotionEffect(this, duration, amplifier);
	}

	@Override
	public String toString() {
		return name;
	}
}
