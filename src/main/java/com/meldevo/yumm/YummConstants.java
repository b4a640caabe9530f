/*
 * Holds shared integer ids for the game: animation indices, state-machine states and sound slots,
 * plus two sound-related sizes. It has no behaviour; other code compares and indexes with these
 * values, so each group must keep its values distinct.
 */
package com.meldevo.yumm;

public class YummConstants {
	public static final int MAX_SOUND_COUNT = 100;
	public static final int SOUND_BYTE_RATE = 16555;
	
	/**
	 * The SND_ ids below run from 0 to 42 with no gaps, so this count of 43 covers each of them; a
	 * new sound id needs this raised to match.
	 */
	public static final int SOUND_COUNT = 43;

	/**
	 * These are fourteen animation indices, numbered 0 to 13 in order.
	 */
	public static final int IDLE_ANIMATION = 0;
	public static final int OPEN_MOUTH_ANIMATION = 1;
	public static final int OPEN_IDLE_ANIMATION = 2;
	public static final int CLOSE_MOUTH_ANIMATION = 3;
	public static final int COUNTING_ANIMATION = 4;
	public static final int POINT_MOUTH_ANIMATION = 5;
	public static final int SHUT_MOUTH_ANIMATION = 6;
	public static final int CHOP_MOUTH_ANIMATION = 7;
	public static final int CHOP_AND_LOSE_ANIMATION = 8;
	public static final int YOU_LOSE_ANIMATION = 9;
	public static final int YOU_LOSE_WITH_BLOOD_ANIMATION = 10;
	public static final int YOU_WIN_ANIMATION = 11;
	public static final int LAUGHING_ANIMATION = 12;
	public static final int ROCKET_ANIMATION = 13;

	/**
	 * The states are not listed in numeric order: FINAL_STATE is 5 and CLOSING_MOUTH_STATE is 6.
	 * Together the eleven values fill 0 to 10 once each, so a new state must take a value not
	 * already in use.
	 */
	public static final int IDLE_STATE = 0;
	public static final int OPENING_MOUTH_STATE = 1;
	public static final int WAITING_FOR_FINGER_STATE = 2;
	public static final int FINGER_IN_MOUTH_STATE = 3;
	public static final int SHUTTING_MOUTH_STATE = 4;
	public static final int CLOSING_MOUTH_STATE = 6;
	public static final int COUNTING_STATE = 7;
	public static final int LAUGHING_STATE = 8;
	public static final int FINAL_STATE = 5;
	public static final int FINISH_LAUGHING_STATE = 9;
	public static final int ROCKET_STATE = 10;

	/**
	 * Sound ids are grouped by animation and numbered consecutively. Each group's first id plus a
	 * variant number gives a slot inside that group.
	 */
	public static final int SND_IDLE_0 = 0;
	public static final int SND_IDLE_1 = 1;
	public static final int SND_IDLE_2 = 2;
	public static final int SND_IDLE_3 = 3;
	public static final int SND_IDLE_4 = 4;
	public static final int SND_IDLE_5 = 5;

	public static final int SND_OPEN_MOUTH_0 = 6;
	public static final int SND_OPEN_MOUTH_1 = 7;
	public static final int SND_OPEN_MOUTH_2 = 8;
	public static final int SND_OPEN_MOUTH_3 = 9;

	public static final int SND_OPEN_IDLE_0 = 10;
	public static final int SND_OPEN_IDLE_1 = 11;
	public static final int SND_OPEN_IDLE_2 = 12;
	public static final int SND_OPEN_IDLE_3 = 13;

	public static final int SND_POINT_0 = 14;
	public static final int SND_POINT_1 = 15;
	public static final int SND_POINT_2 = 16;

	public static final int SND_COUNT_0 = 17;
	public static final int SND_COUNT_1 = 18;
	public static final int SND_COUNT_2 = 19;
	public static final int SND_COUNT_3 = 20;

	public static final int SND_SHUT_0 = 21;
	public static final int SND_SHUT_1 = 22;
	public static final int SND_SHUT_2 = 23;
	public static final int SND_SHUT_3 = 24;

	public static final int SND_CLOSE_0 = 25;
	public static final int SND_CLOSE_1 = 26;
	public static final int SND_CLOSE_2 = 27;
	public static final int SND_CLOSE_3 = 28;

	public static final int SND_WIN_0 = 29;
	public static final int SND_WIN_1 = 30;
	public static final int SND_WIN_2 = 31;
	public static final int SND_WIN_3 = 32;

	public static final int SND_LOSE_0 = 33;
	public static final int SND_LOSE_1 = 34;
	public static final int SND_LOSE_2 = 35;
	public static final int SND_LOSE_3 = 36;
	
	/**
	 * The tickle group, 37 to 40, has no matching animation id above.
	 */
	public static final int SND_TICKLE_0 = 37;
	public static final int SND_TICKLE_1 = 38;
	public static final int SND_TICKLE_2 = 39;
	public static final int SND_TICKLE_3 = 40;
	
	/**
	 * Rocket has two variants, ending at 42, the highest sound id.
	 */
	public static final int SND_ROCKET_0 = 41;
	public static final int SND_ROCKET_1 = 42;

}
