/*
 * Holds the sprite-sheet tables and the images every sprite is drawn from. Both tables are indexed
 * by sprite type. frameCoords gives one x, y corner per animation frame in mainImage, and its
 * inner length is the frame count Enemy uses to end its explosion and path animations. frameBounds
 * gives the size and hit box of each type, which Sprite.draw and Sprite.collidesWith read. The
 * images are static fields set by the two load methods.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public class Resources {

	/** Per sprite type, the top-left corner of each frame in the main image. */
	public static final int[][][] frameCoords = {
		{{0, 60}, {12, 60}, {24, 60}},
		{{36, 60}, {48, 60}, {60, 60}},
		{{108, 5}},
		{{108, 10}},
		{{133, 120}, {121, 120}, {109, 120}, {97, 120}, {85, 120}, {73, 120}, {61, 120}, {61, 130}, {73, 129}},
		{{85, 130}, {97, 130}, {109, 130}, {121, 130}, {133, 130},
		{61, 137}, {73, 137}, {85, 137}, {97, 137}, {109, 137}, {121, 137}, {133, 137},
		{61, 143}, {73, 143}, {85, 143}, {97, 143}},
		{{0, 48}, {12, 48}, {24, 48}, {36, 48}, {48, 48}, {125, 37}, {60, 48}, {72, 48}},
		{{0, 0}, {0, 12}, {48, 36}},
		{{12, 0}, {12, 12}, {48, 36}},
		{{24, 0}, {24, 12}, {48, 36}},
		{{36, 0}, {36, 12}, {48, 36}},
		{{48, 0}, {48, 12}, {48, 36}},
		{{60, 0}, {60, 12}, {48, 36}},
		{{72, 0}, {72, 12}, {48, 36}},
		{{84, 0}, {84, 12}, {48, 36}},
		{{96, 0}, {96, 12}, {48, 36}},
		{{0, 24}, {12, 24}, {24, 24}, {36, 24}, {48, 24}, {60, 24}, {72, 24}, {84, 24}, {96, 24}, {0, 36}, {12, 36}, {24, 36}, {36, 36}},
		{{108, 36}, {132, 84}, {120, 84}, {108, 84}, {96, 84}, {84, 84}, {72, 84}, {60, 84}, {48, 84}},
		{{48, 84}, {60, 84}, {72, 84}, {84, 84}, {96, 84}, {108, 84}, {120, 84}, {132, 84}, {108, 36}},
		{{108, 0}},
		{{84, 48}, {96, 48}, {108, 48}},
		{{84, 48}},
		{{84, 60}},
		{{129, 73}, {96, 73}, {36, 73}, {12, 73}, {0, 73}, {24, 73}},
		{{108, 73}, {72, 73}, {36, 73}, {60, 73}},
		{{80, 98}, {60, 98}, {40, 98}, {0, 98}, {20, 98}, {100, 98}, {0, 121}, {20, 121}, {120, 98}, {40, 121}},
		{{120, 73}, {84, 73}, {24, 85}, {12, 85}, {0, 85}, {36, 85}},
		{{140, 0}},
		{{140, 8}},
		{{140, 16}},
		{{140, 24}},
		{{140, 32}},
		{{113, 62}},
		{{127, 62}},
		{{104, 62}}
	};

	/** Per sprite type: width, height, hit box width, hit box height, hit box x offset, hit box y offset. */
	public static final int[][] frameBounds = {
		{12, 13, 12, 13, 0, 0},
		{12, 13, 12, 13, 0, 0},
		{12, 6, 6, 6, 2, 0},
		{12, 11, 6, 11, 4, 0},
		{12, 6, 12, 5, 0, 1},
		{12, 6, 12, 5, 0, 1},
		{12, 12, 12, 12, 0, 0},
		{12, 12, 11, 11, 1, 1},
		{12, 12, 11, 11, 1, 1},
		{12, 12, 11, 11, 1, 1},
		{12, 12, 11, 11, 1, 1},
		{12, 12, 11, 11, 1, 1},
		{12, 12, 11, 11, 1, 1},
		{12, 12, 11, 11, 1, 1},
		{12, 12, 11, 11, 1, 1},
		{12, 12, 11, 11, 1, 1},
		{12, 12, 11, 11, 1, 1},
		{12, 12, 11, 11, 1, 1},
		{12, 12, 11, 11, 1, 1},
		{12, 4, 6, 4, 2, 0},
		{12, 12, 11, 11, 1, 1},
		{12, 12, 11, 11, 1, 1},
		{12, 12, 8, 8, 2, 2},
		{12, 12, 12, 12, 0, 0},
		{12, 12, 12, 12, 0, 0},
		{20, 23, 20, 23, 0, 0},
		{12, 12, 12, 12, 0, 0},
		{10, 8, 10, 8, 0, 0},
		{10, 8, 10, 8, 0, 0},
		{10, 8, 10, 8, 0, 0},
		{10, 8, 10, 8, 0, 0},
		{10, 8, 10, 8, 0, 0},
		{7, 8, 7, 8, 0, 0},
		{7, 8, 7, 8, 0, 0},
		{7, 8, 7, 8, 0, 0},
	};

	/**
	 * Evaluates to 2, the length of one x, y pair in the table.
	 */
	public static final int frameCount = frameCoords[23][2].length;

	/**
	 * Sprite.draw copies every frame from this image, so it must be loaded before the first draw.
	 */
	public static Image mainImage;
	public static Image[] alienImages;
	public static Image battleshipImage;
	public static Image fontImage;

	/**
	 * The midlet constructor calls this before the canvas is built; loadImages doesn't load the
	 * font.
	 */
	public static void loadFont() throws IOException {
		fontImage = Image.createImage("/AlienScum_8bit_007E.png");
	}

	public static void loadImages() throws IOException {
		// A non-null alienImages marks the images as loaded, so repeat calls do nothing.
		if (alienImages != null) {
			return;
		}
		// Holds four alien images, loaded into indexes 0 to 3.
		alienImages = new Image[4];
		mainImage = Image.createImage("/MainImg.png");
		alienImages[0] = Image.createImage("/alienscum_01.png");
		alienImages[1] = Image.createImage("/alienscum_02.png");
		alienImages[2] = Image.createImage("/alienscum_03.png");
		alienImages[3] = Image.createImage("/alienscum_04.png");
		battleshipImage = Image.createImage("/battleship.png");
	}
}
