package com.jalvedex.game;

// Stand-in for the game engine's script function value (see GameEngine): it names the group of
// script steps that GameEngine.callfunc runs.
public class ObjNative {
	final String name;

	ObjNative(String name) {
		this.name = name;
	}
}
