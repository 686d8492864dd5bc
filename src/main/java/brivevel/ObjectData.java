/*
 * Plain mutable record for one game object; GameData.objects has room for 40.
 */
package brivevel;

public final class ObjectData {

	byte state;
	byte kind;
	short height;
	short width;
	short frameTimer;
	short reload;
	byte hitEffect;
	byte deathEffect;
	byte wreckFrame;
	short hp;
	short dataIndex;
	short score;
}
