/*
 * Builds note layouts on a ring of 12 lanes and passes each placed note to the abstract add
 * methods, which subclasses implement. generateSection picks a layout number n at random, with a
 * range that grows with ind, and returns an extra-row count to its caller. Half the time, when
 * allowed, it first tries a timed combo built from floaters or swingers. applyPattern copies a
 * fixed IntTable in the same way. Lane numbers wrap modulo 12 and every color comes from PALETTE.
 * The field lastTypeWasNonStandard carries over between generateSection calls and limits the next
 * layout number.
 */
package com.fenrelio.speedx;

import com.fenrelio.glu.Color2;

import java.util.ArrayList;
import java.util.Random;

/**
 * Places note patterns on a grid of 12 tracks.
 */
public abstract class PatternGenerator {
	/**
	 * Scratch per-note colors for placeGroupNotes, so a row can hold at most 12 notes.
	 */
	private Color2[] colors = new Color2[12];
	/**
	 * -1 means no limit; after some multi-row layouts it is set to 9 or 10, and the next
	 * generateSection call lowers n to that value and then resets it.
	 */
	private int lastTypeWasNonStandard = -1;
	/**
	 * 21 entries. Picks use nextInt(PALETTE.length), and applyPattern indexes it with colorMap values
	 * directly, so those must stay below 21.
	 */
	public static final Color2[] PALETTE;
	static {
				ArrayList<Color2> colors = new ArrayList<Color2>();
				colors.add(new Color2(.4f, .8f, .3f, 0.2f)); 
				colors.add(new Color2(.8f, .8f, .2f, 0.2f));
				colors.add(new Color2(.3f, .9f, .8f, 0.2f));				
				colors.add(new Color2(.8f, .3f, .7f, 0.2f));				
				colors.add(new Color2(1f, .6f, .1f, 0.2f));				
				colors.add(new Color2(.6f, 1.0f, .6f, 0.2f));
				colors.add(new Color2(.2f, .3f, .9f, 0.2f));				
				colors.add(new Color2(16775946, (byte) 0));
				colors.add(new Color2(9043722, (byte) 0));
				colors.add(new Color2(982794, (byte) 0));
				colors.add(new Color2(16744714, (byte) 0));
				colors.add(new Color2(2102527, (byte) 0));
				colors.add(new Color2(1376150, (byte) 0));
				colors.add(new Color2(7077742, (byte) 0));
				colors.add(new Color2(7058175, (byte) 0));
				colors.add(new Color2(16739324, (byte) 0));
				colors.add(new Color2(16758891, (byte) 0));
				colors.add(new Color2(16761093, (byte) 0));
				colors.add(new Color2(393028, (byte) 0));
				colors.add(new Color2(345087, (byte) 0));
				colors.add(new Color2(16713152, (byte) 0));
				
				PALETTE = new Color2[colors.size()];
				for (int i=0; i< colors.size(); i++) {
					PALETTE[i] = colors.get(i);
					// Every entry's alpha is overwritten with .3 here, whatever alpha its
					// constructor set.
					PALETTE[i].setAlpha( .3f );
				}
	}

	public abstract void addShieldSpot( int segment, int lane );	
	public abstract void addBonus( int type, int segment, int lane );	

	/**
	 * Places a column of notes on one track; unless together, each following row is timed 150ms earlier.
	 */
	private void placeTimedColumn( Random rand, int count, int row, int track, long time, boolean together ) {
		Color2 color = PALETTE[rand.nextInt(PALETTE.length)];
		for (int i = 0; i < count; i++) {
			addFloater( row + i, track, time - (together ? 0 : i * 150), color );
		}
	}

	/**
	 * Places timed notes on one track; staggered rows are 100ms apart, otherwise the colors and the lock alternate.
	 */
	private void placeAlternatingRun( Random rand, int count, int row, long time, boolean staggered ) {
		// Track is between 2 and 9.
		int track = rand.nextInt(8) + 2;
		boolean clockwise = rand.nextBoolean();
		Color2 first = PALETTE[rand.nextInt(PALETTE.length)];
		Color2 second = PALETTE[rand.nextInt(PALETTE.length)];
		for (int i = 0; i < count; i++) {
			// Staggered runs always use the first color and one fixed direction; otherwise the
			// direction flips each row and the color follows it, e.g. count 3 starting clockwise
			// gives (first, cw), (second, ccw), (first, cw).
			addSwinger( row + i, track, (staggered ? i * 100 : 0) + time, !staggered ? clockwise ? first : second : first, clockwise );
			clockwise = staggered ? clockwise : !clockwise;
		}
	}

	private void placeLockedColumn( Random rand, int count, int row, long time, boolean clockwise ) {
		// Every row uses the same track, time, color and direction.
		int track = rand.nextInt(8) + 2;
		Color2 color = PALETTE[rand.nextInt(PALETTE.length)];
		for (int i = 0; i < count; i++) {
			addSwinger( row + i, track, time, color, clockwise );
		}
	}

	/**
	 * Spreads count notes evenly over the 12 tracks.
	 */
	private void placeSpreadNotes( Random rand, int size, int row, int count, boolean mixColor ) {
		// For example, count 3 gives an interval of 4, so lanes start, start+4 and start+8, each
		// modulo 12; callers pass counts of 1, 2, 3, 4 or 6.
		placeGroupNotes( rand, size, row, count, 12 / count, mixColor, false );
	}

	/**
	 * @param count - notes per row.
	 * @param cellInterval - track distance between the notes of a row.
	 * @param singleRow - never repeat the row.
	 */
	private void placeGroupNotes( Random rand, int size, int row, int count, int cellInterval, boolean mixColor, boolean singleRow ) {
		int start = rand.nextInt(12);
		int repeat = 1;
		if (!singleRow) {
			// Size 1 repeats the row 1 to 4 times about half the time, when count is at most 4;
			// size 2 gives 2 rows with odds 1 in 4 (nextBoolean true, then nextInt(2) returns 1)
			// and 1 row otherwise; other sizes give one row.
			if (1 == size) {
				if (!rand.nextBoolean() && count <= 4) {
					repeat = rand.nextInt(4) + 1;
				} else {
					repeat = 1;
				}
			} else if (2 == size) {
				if (rand.nextBoolean()) {
					repeat = rand.nextInt(2);
				} else {
					repeat = 0;
				}
				repeat++;
			}
		}
		final Color2[] colors = this.colors;
		if (mixColor) {
			for (int i = 0; i < count; i++) {
				colors[i] = PALETTE[rand.nextInt(PALETTE.length)];
			}
		} else {
			Color2 color = PALETTE[rand.nextInt(PALETTE.length)];
			for (int i = 0; i < count; i++) {
				colors[i] = color;
			}
		}

		// Repeated rows reuse the same start lane and the same colors, so each one is a copy
		// shifted down one row.
		for (int i = 0; i < repeat; i++) {
			int k = start;
			for (int j = 0; j < count; j++) {
				addObstacle( size, row + i, k % 12, colors[j] );
				k += cellInterval;
			}
		}
	}

	/**
	 * Places length neighbouring notes in one row.
	 */
	private void placeArc( Random rand, int size, int row, int start, int length ) {
		final Color2 color = PALETTE[rand.nextInt(PALETTE.length)];
		for (int i = 0; i < length; i++) {
			addObstacle( size, row, (start + i) % 12, color );
		}
	}

	/**
	 * Places one note per row, each one lane further on, e.g. start 11 and length 3 gives lanes
	 * 11, 0, 1.
	 */
	private void placeDiagonal(Random rand, int size, int row,
			int diag_len) {
		int start = rand.nextInt(12);
		final Color2 color = PALETTE[rand.nextInt(PALETTE.length)];

		for (int i = 0; i < diag_len; i++) {
			addObstacle( size, row + i, (start + i) % 12, color );
		}
	}

	/**
	 * Copies pattern.rows rows of 12 cells, starting at the given row.
	 */
	public final int applyPattern( Random rand, IntTable pattern, int row ) {
		// With no colorMap and singleColor set, this one color is kept for the whole table; without
		// singleColor each note gets a fresh one.
		Color2 color = PALETTE[rand.nextInt(PALETTE.length)];
		for (int i = 0; i < pattern.rows; i++) {
			for (int j = 0; j < 12; j++) { 
				// A positive value is the obstacle type passed to addObstacle; zero or less leaves the
				// cell empty.
				if (pattern.cells[i][j] > 0) {
					if ( pattern.colorMap != null ) {
						// When present, colorMap holds palette indices and overrides the random
						// colors.
						color = PALETTE[pattern.colorMap[i][j]];
					}
					else {
						if (!pattern.singleColor ) {
							color = PALETTE[rand.nextInt(PALETTE.length)];
						}
					}
						addObstacle( pattern.cells[i][j], row + i, j, color );
				}
			}
		}
		// Returns pattern.extraRows as given, whatever was painted.
		return pattern.extraRows;
	}

	/**
	 * Places one layout starting at row and returns an extra-row count: 0, 1 or 2. ind must be at
	 * least 0, because nextInt needs a positive bound. Each allow flag enables one family of
	 * layouts.
	 */
	public final int generateSection(Random rand, long time, int row, int ind, boolean allowComboGen,
			boolean allowGenDouble, boolean allowDoubleCell, boolean allowGenStaggered, boolean allowGenStandard,
			boolean allow3note) {
		// the first note has no tempo
		if (ind == 0) {
			placeSpreadNotes(rand, 1, row, 1, false);
			return 0;
		}

		boolean enable_tripple = allow3note && rand.nextInt(3) == 0;
		boolean enable_double = allowGenDouble && rand.nextInt(3) == 0;
		// For ind up to 5, n lies in 0..ind. Above 5 it is shifted up by one. For example, ind 20
		// gives 1..16. An n of 16 matches no case in either switch, so nothing is placed.
		int n = rand.nextInt(Math.min(ind + 1, 16));
		if (ind > 5) {
			n++;
			n = Math.min(n, ind + 1);
		}

		boolean specialComboUsed = false;

		// timed combos
		if (allowComboGen && (allowGenStandard || allowGenStaggered) && rand.nextBoolean()) {
			switch (n) {
			case 0:
				if (rand.nextBoolean()) {
					if (allowGenStandard) {
						placeTimedColumn(rand, 1, row, rand.nextInt(12), time, true);
						specialComboUsed = true;
					}
				} else if (allowGenStaggered) {
					placeAlternatingRun(rand, 1, row, time, true);
					specialComboUsed = true;
				}
				break;
			case 2:
				if (rand.nextBoolean()) {
					if (allowGenStandard) {
						placeTimedColumn(rand, 2, row, rand.nextInt(12), time, rand.nextBoolean());
						specialComboUsed = true;
					}
				} else if (allowGenStaggered) {
					placeAlternatingRun(rand, 2, row, time, false);
					specialComboUsed = true;
				}
				break;
			case 3:
				if (rand.nextBoolean()) {
					if (allowGenStaggered) {
						placeAlternatingRun(rand, 3, row, time, false);
						specialComboUsed = true;
					}
				} else if (allowGenStandard) {
					placeTimedColumn(rand, 3, row, rand.nextInt(12), time, rand.nextBoolean());
					specialComboUsed = true;
				}
				break;
			case 4:
				if (rand.nextBoolean() && !allowGenDouble) {
					if (allowGenStandard) {
						int start = rand.nextInt(12);
						placeTimedColumn(rand, 1, row, start, time, true);
						// The second note is one row later, three lanes on, and timed 500 ms
						// earlier.
						placeTimedColumn(rand, 1, row + 1, (start + 3) % 12, time - 500L, true);
						specialComboUsed = true;
					}
				} else if (allowGenStaggered) {
					placeLockedColumn(rand, rand.nextInt(2) + 2, row, time, rand.nextBoolean());
					specialComboUsed = true;
				}
				break;
			case 6:
				if (allowGenStaggered) {
					placeAlternatingRun(rand, rand.nextInt(4) + 3, row, time, true);
					specialComboUsed = true;
				}
				break;
			case 8:
				if (allowGenStaggered) {
					boolean clockwise = rand.nextBoolean();
					placeLockedColumn(rand, 2, row, time, clockwise);
					placeLockedColumn(rand, 2, row + 2, time, !clockwise);
					specialComboUsed = true;
				}
				break;
			default:
				break;
			}
		}

		int lastType = lastTypeWasNonStandard;
		lastTypeWasNonStandard = -1;
		if (!specialComboUsed) {
			// For example, after a call that set 10, an n of 14 is lowered to case 10; a value of
			// -1 leaves n as it is.
			switch (lastType > 0 ? Math.min(lastType, n) : n) {
			case 0:
				placeSpreadNotes(rand, 1, row, 1, false);
				return 0;
			case 1:
				if (allowDoubleCell) {
					placeSpreadNotes(rand, 2, row, 1, false);
					return 0;
				}
				break;
			case 2:
				break;
			case 3:
				if (enable_tripple) {
					placeArc(rand, 3, row, rand.nextInt(12), 3);
					return 0;
				}
				if (enable_double) {
					placeArc(rand, 1, row, rand.nextInt(12), 3);
					return 0;
				}
				if (!allowGenDouble && rand.nextBoolean()) {
					placeGroupNotes(rand, 1, row, 3, 4, rand.nextBoolean(), true);
					return 0;
				}
				placeDiagonal(rand, 1, row, 3);
				return 0;
			case 4: {
				if (enable_tripple) {
					int start = rand.nextInt(12);
					placeArc(rand, 3, row, start, 2);
					placeArc(rand, 3, row, (start + 6) % 12, 2);
					return 0;
				}
				int start = rand.nextInt(12);
				Color2 color = PALETTE[rand.nextInt(PALETTE.length)];
				for (int i = 0; i < 2; i++) {
					addObstacle(1, row + i, (start + i) % 12, color);
					addObstacle(1, row + i, (start + 6 + i) % 12, color);
				}
				return 0;
			}
			case 5:
				if (allowDoubleCell) {
					placeDiagonal(rand, 2, row, 2);
					return 0;
				}
			// Case 5 also reaches this point when allowDoubleCell is false.
			case 8:
				placeGroupNotes(rand, 1, row, 3, 3, rand.nextBoolean(), false);
				return 0;
			case 6:
				placeSpreadNotes(rand, 1, row, 3, rand.nextBoolean());
				return 0;
			case 7:
				if (allowDoubleCell) {
					int start = rand.nextInt(12);
					Color2 color = PALETTE[rand.nextInt(PALETTE.length)];
					addObstacle(1, row, (start + 12 - 1) % 12, color);
					addObstacle(2, row + 1, start, color);
					addObstacle(1, row + 2, (start + 6 - 1) % 12, color);
					return 0;
				}
			// Case 7 falls through to here when allowDoubleCell is false.
			case 14: {
				int start = rand.nextInt(12);
				Color2 first = PALETTE[rand.nextInt(PALETTE.length)];
				Color2 second = PALETTE[rand.nextInt(PALETTE.length)];
				for (int i = 0; i < 3; i++) {
					addObstacle(1, row + i, (start + i) % 12, first);
					addObstacle(1, row + i, (start + 6 + i) % 12, second);
				}
				// The return value and the limit of 10 both apply to what follows: the caller gets
				// 1, and the next call's n is capped at 10.
				lastTypeWasNonStandard = 10;
				return 1;
			}
			case 9:
				if (allowDoubleCell) {
					int start = rand.nextInt(12);
					Color2 color = PALETTE[rand.nextInt(PALETTE.length)];
					addObstacle(2, row, start, color);
					addObstacle(2, row + 1, (start + 3) % 12, color);
					return 0;
				}
			// Case 9 falls through to here when allowDoubleCell is false.
			case 10:
				if (enable_tripple) {
					placeArc(rand, 3, row, rand.nextInt(12), 4);
					return 0;
				}
				if (enable_double) {
					placeArc(rand, 1, row, rand.nextInt(12), 4);
					return 0;
				}
				placeSpreadNotes(rand, 1, row, 4, rand.nextBoolean());
				return 0;
			case 12:
				if (allowDoubleCell) {
					placeDiagonal(rand, 2, row, 3);
					lastTypeWasNonStandard = 9;
					return 1;
				}
			// Case 12 falls through to here when allowDoubleCell is false.
			case 11: {
				int start = rand.nextInt(12);
				Color2 color = PALETTE[rand.nextInt(PALETTE.length)];
				for (int i = 0; i < 2; i++) {
					addObstacle(1, row + i, (start + i) % 12, color);
					addObstacle(1, row + i, (start + 4 + i) % 12, color);
					addObstacle(1, row + i, (start + 8 + i) % 12, color);
				}
				lastTypeWasNonStandard = 10;
				return 1;
			}
			case 13:
				// Six rows, one lane further on each row; the caller gets 2 and the next n is
				// capped at 9.
				placeDiagonal(rand, 1, row, 6);
				lastTypeWasNonStandard = 9;
				return 2;
			case 15:
				if (enable_tripple) {
					if (rand.nextBoolean()) {
						int start = rand.nextInt(12);
						placeArc(rand, 3, row, start, 3);
						placeArc(rand, 3, row, (start + 6) % 12, 3);
					} else if (rand.nextBoolean()) {
						placeArc(rand, 3, row, rand.nextInt(12), 6);
					} else {
						int start = rand.nextInt(12);
						placeArc(rand, 3, row, start, 2);
						placeArc(rand, 3, row, (start + 4) % 12, 2);
						placeArc(rand, 3, row, (start + 8) % 12, 2);
					}
				} else {
					placeSpreadNotes(rand, enable_tripple && rand.nextBoolean() ? 3 : 1, row, 6, false);
				}
				lastTypeWasNonStandard = 9;
				return 1;
			default:
				return 0;
			}
			// two notes in one row
			if (enable_double) {
				placeArc(rand, rand.nextBoolean() ? 1 : 2, row, rand.nextInt(12), 2);
				return 0;
			}
			placeSpreadNotes(rand, 1, row, 2, false);
			return 0;
		}
		// Reached only after a timed combo has been placed.
		return 0;
	}

	public abstract void addZone( int type, int segment );
	/**
	 * Every call in this class passes a lane already within 0..11, and a row given as the segment.
	 */
	protected abstract void addObstacle( int type, int segment, int lane, Color2 color );
	protected abstract void addFloater( int segment, int lane, long startTime, Color2 color );
	protected abstract void addSwinger( int segment, int lane, long swingStart, Color2 color, boolean clockwise );
}
