package brivevel;

/**
 * Per-object record. Every field starts at zero.
 */
public final class ObjectData {

	byte state;
	byte direction;
	short x;
	short y;
	short width;
	short height;
	byte frame;
	byte speed;
	byte damage;
	short hp;
	short maxHp;
	short score;
}
