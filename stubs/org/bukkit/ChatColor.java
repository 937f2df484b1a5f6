// Stand-in for the Bukkit API: chat colour codes.
package org.bukkit;

import java.util.regex.Pattern;

/**
 * Only RED exists here; Bukkit's ChatColor has every colour and format.
 */
public enum ChatColor {
	RED('c');

	public static final char COLOR_CHAR = '\u00A7';
	private final char code;

	ChatColor(char code) {
		this.code = code;
	}

	public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
		return textToTranslate.replaceAll(Pattern.quote(String.valueOf(altColorChar)) + "(?=[0-9A-Fa-fK-Ok-oRr])", String.valueOf(COLOR_CHAR));
	}

	@Override
	public String toString() {
		return "" + COLOR_CHAR + code;
	}
}
