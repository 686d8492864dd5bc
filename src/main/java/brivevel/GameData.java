/*
 * Holds shared static game state: a 1000-entry short buffer, stage bound and offset tables, a
 * random source, the screen size and 40 object slots.
 */
package brivevel;

import java.util.Random;

public final class GameData {

	static short buffer[];
	static short stageBounds[] = {0, 5, 10, 15, 40, 53, 66, 71, 76, 85, 94, 99, 104, 109, 114};
	final static short offsets[] = {0, -58, 0, -100, 0, -100, 0, -100, 0, -100};
	static Random random = new Random();
	static short screenWidth;
	static short screenHeight;
	static ObjectData[] objects;

	static {
		buffer = new short[1000];
		objects = new ObjectData[40];
	}
}
