/*
 * Static lookup tables of asset data: sprite image file names, background image file names, and a
 * row of three numbers for each scene index. Nothing here loads files. The arrays are final only
 * as references, so their contents can still be changed.
 */
package unnamed;

public final class Assets
{
	/**
	 * Position in this array is the only key, so inserting or reordering a name shifts which file
	 * every later index yields.
	 */
	public static final String[] imageNames=
	{
		"anjian.png", "jiantou.png", "NPC4.png", "NPC_effect.png", "enemy_effect.png", "NPC3.png",
		"NPC2.png", "NPC1.png", "Bubble.png", "ice.png", "weapen2.png", "weapen3.png",
		"hero_effect.png", "tishi2.png", "baby2.png", "store.png", "pingtai.png", "BOSS_CD.png",
		"kill3.png", "tishi.png", "BOSS_NB.png", "Enemy_effect2.png", "WP_thorn.png", "WP_torch.png",
		"WP_tub.png", "enemy_shooter.png", "NPC_bug.png", "NPC_bons.png", "NPC_zombie2.png", "window4.png",
		"window3.png", "window2.png", "window.png", "waker.gif", "WP_rock.png", "niao.png",
		"sin.png", "jiguan.png", "boss3.png", "door4.png", "tanhao.png", "skill1.png",
		"hero1.png", "weapen1.png", "weapen4.png", "kill4.png", "wupin.png", "save.png",
		"shixiang1.png", "box.png", "firewall.png", "jiejie.png", "door3.png", "dici.png",
		"black_hole.png", "door.png", "boss2.png", "boss1S.png", "boss1.png", "baby.png",
		"enemy_3S.png", "fire.png", "enemy_2S.png", "enemy_3.png", "enemy_2.png", "NPC_Zombie.png"
	};

	/**
	 * Eight background names at indices 0 to 7, under the same ordering rule.
	 */
	public static final String[] bgImageNames=
	{
		"A02.png", "A01B.png", "A01.png", "A04.png", "A04B.png", "A03B.png", "A03.png", "A02B.png"
	};

	/**
	 * Fifty-four rows at indices 0 to 53, each holding exactly three values between 0 and 7. The
	 * trailing markers give every fifth row index.
	 */
	public static final int[][] sceneTilesets=
	{
		{1, 2, 1}, // 0
		{1, 2, 2},
		{1, 2, 2},
		{1, 2, 2},
		{1, 2, 2},
		{2, 2, 2}, // 5
		{1, 2, 2},
		{1, 2, 1},
		{1, 2, 2},
		{1, 2, 2},
		{1, 2, 1}, // 10
		{1, 2, 2},
		{1, 2, 2},
		{1, 2, 1},
		{2, 1, 2},
		{1, 2, 2}, // 15
		{3, 4, 3},
		{3, 4, 3},
		{3, 4, 2},
		{3, 4, 4},
		{3, 4, 4}, // 20
		{3, 4, 4},
		{3, 4, 2},
		{3, 4, 3},
		{3, 4, 4},
		{3, 4, 2}, // 25
		{3, 4, 3},
		{3, 4, 3},
		{3, 4, 3},
		{7, 0, 0},
		{7, 0, 0}, // 30
		{7, 0, 0},
		{7, 0, 0},
		{7, 0, 0},
		{7, 0, 0},
		{7, 0, 0}, // 35
		{7, 0, 0},
		{7, 0, 0},
		{7, 0, 0},
		{6, 5, 5},
		{6, 5, 5}, // 40
		{6, 5, 5},
		{6, 5, 5},
		{6, 5, 5},
		{6, 5, 5},
		{6, 5, 5}, // 45
		{6, 5, 5},
		{6, 5, 5},
		{6, 5, 5},
		{3, 4, 4},
		{3, 4, 3}, // 50
		{2,0,1},
		{1,2,1},
		{2,1,0}
	};
}
