/*
 * Default theme: it supplies only its name and keeps all of GameTheme's images and colours.
 */
package com.by122006.jeweltd.theme;

public class Default extends GameTheme {
	@Override public String getName() {
		return "默认";
	}
}
