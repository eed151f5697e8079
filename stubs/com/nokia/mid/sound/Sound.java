/*
 * Stand-in for the Nokia UI API's tone player, which no registry serves: it keeps the tone data
 * it is given and, instead of playing it, prints one line with the data's length and the loop
 * count.
 */
package com.nokia.mid.sound;

public class Sound
{
	public static final int FORMAT_TONE = 1;

	private byte[] data;

	public Sound(byte[] data, int type)
	{
		init(data, type);
	}

	public void init(byte[] data, int type)
	{
		this.data = data;
	}

	public void play(int loop)
	{
		System.out.println("Sound: " + data.length + " bytes, loop " + loop);
	}
}
