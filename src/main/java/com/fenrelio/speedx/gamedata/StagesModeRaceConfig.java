/*
 * Reads a stage description of "property: value" lines into a race configuration, then drives runs
 * of it. During a run it hands out track parts as zone events and fills the obstacle map window by
 * window with bonus and shield cells, zone markers, and obstacle sections or predefined
 * constructs. parse builds the instance from a stream. createGenerator must run before generation,
 * because it seeds the shared Random and resets the part index, the row cursors and the per-run
 * construct queue. After that, nextEvent and generateObstacles read that state and advance it.
 */
package com.fenrelio.speedx.gamedata;

import com.fenrelio.speedx.IntTable;
import com.fenrelio.speedx.PatternGenerator;
import com.fenrelio.speedx.TunnelMesh;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.StringTokenizer;

/**
 * createGenerator returns this object for a track given as a list of parts, and a
 * RandomZoneSequencer for a random track.
 */
public final class StagesModeRaceConfig extends RaceConfig implements EventGenerator {
	
	// parts - an array of ZoneEvent, zone == type!
	private ZoneEvent[] parts;
	/**
	 * Index of the next entry of parts to hand out. createGenerator starts it at 1, so parts[0],
	 * which parseTrack gives a duration of 0, is read only by getLastZone.
	 */
	private int partIndex;
	private boolean seeded;
	/**
	 * Used only when seeded is set; otherwise each run is seeded from the clock.
	 */
	private long seed;
	/**
	 * All generation steps in a run draw from this one Random, so the order of the draws fixes the
	 * layout for a given seed.
	 */
	private Random rng;
	
	
	@Override
	public final int getLastZone() {
		// parseTrack stores the first part's type in entry 0, so this is the type named first in
		// the track property.
		return parts[0].zone;
	}

	@Override
	public final void nextFirstEvent(ZoneEvent event) {
		// nextEvent never reads its tunnel argument, so passing null here has no effect.
		nextEvent(null, event);
	}

	@Override
	public final void nextEvent(TunnelMesh tunnel, ZoneEvent event) {
		ZoneEvent part = parts[partIndex++];
		// Once the last entry has been returned, the index stays on it and the last part repeats.
		// With three entries and a start at 1, the calls return entries 1, 2, 2, 2 and so on.
		if(partIndex >= parts.length)
			partIndex = parts.length - 1;
		event.zone = part.zone;
		event.duration = part.duration;
	}

	@Override
	public final EventGenerator createGenerator(Random rng) {
		// A null argument gets a fresh Random. Either way it is reseeded below, so any seed the
		// caller gave it is replaced.
		this.rng = rng == null ? new Random() : rng;
		this.partIndex = 1;
		// Fixed zones are scanned from the first row again in every run.
		this.fixedZoneRow = 0;
		// The copy is used up as constructs are placed, which leaves the parsed list whole for the
		// next run.
		if(constructs != null)
			pendingConstructs = new ArrayList<ConstructPlacement>(constructs);
		if(seeded)
			this.rng.setSeed(seed);
		else
			this.rng.setSeed(System.currentTimeMillis());
		// The first rows are offset from row 0 by 40 for bonuses and zones and by 20 for obstacle
		// sections, plus a draw from the matching range.
		if(shieldsEnabled || bonusesEnabled)
			nextBonusRow = bonusGap.nextInRange(this.rng) + 40;
		if(randomZones != null)
			nextZoneRow = randomZoneGap.nextInRange(this.rng) + 40;
		nextConstructRow = rowStep.nextInRange(this.rng) + 20;
		
		// parts is null when the track was given as "random:N".
		return parts == null ? new RandomZoneSequencer(this.rng) : this;
	}
	
	// bounses
	private boolean shieldsEnabled;
	private boolean bonusesEnabled;
	/**
	 * Row of the next bonus ring. It moves forward by a bonusGap draw after each ring attempt,
	 * whether a ring was placed or not.
	 */
	private int nextBonusRow;
	private IntRange bonusGap;
	/**
	 * Number of cells in one ring, drawn anew for each ring.
	 */
	private IntRange bonusCount;

	// zone
	private IntPair[] fixedZones;
	/**
	 * Ids come from zoneId; "all" adds all five known ids.
	 */
	private int[] randomZones; // allowed zone ids
	private IntRange randomZoneGap; // generator frequency
	/**
	 * First row not yet scanned for fixedZones. Each pair holds its row in first and its zone id
	 * in second, with 0 for "any".
	 */
	private int fixedZoneRow;
	/**
	 * Row of the next random zone marker.
	 */
	private int nextZoneRow;
	
	
	
	// obstacles
	private boolean beamsEnabled;
	private boolean rollersEnabled;
	private boolean bouncersEnabled;
	private boolean spikesEnabled;
	/**
	 * A draw from this range is multiplied by the size returned for each section or construct to
	 * place the next one.
	 */
	private IntRange rowStep;
	/**
	 * Passed as given to generateSection. In parse, -1 marks the obstacles property as missing.
	 */
	private int obstacleDensity;
	
	// construct
	private int nextConstructRow;
	/**
	 * Left as parsed; each run consumes pendingConstructs instead.
	 */
	private ArrayList<ConstructPlacement> constructs;
	private ArrayList<ConstructPlacement> pendingConstructs;
	
	
	
	/**
	 * Fills the rows from begin up to begin + 40 in three passes, each with its own row cursor:
	 * bonus rings, zone markers, then sections or constructs. A cursor beyond the window waits for
	 * a later call, and a cursor below begin is never caught up, so windows have to be requested
	 * in rising order for their rows to be filled.
	 */
	@Override
	public final void generateObstacles(PatternGenerator obstMap, long lastTimeStamp, TunnelMesh tunnel, int begin, int end) {
		
		if(shieldsEnabled || bonusesEnabled) {
			// Bonus rings stop 3 rows short of the window end, so here the last allowed row is
			// begin + 36.
			while(nextBonusRow >= begin && nextBonusRow < begin + 40 - 3) {
			
				// A ring is placed seven times in eight. Otherwise the row stays empty, but the
				// cursor still moves on.
				if(rng.nextInt(8) != 0) {
					int count = bonusCount.nextInRange(rng);
					int posIndex = rng.nextInt(12);
					// Cells are spread evenly around the 12 positions: count 3 from position 5
					// gives 5, 9 and 1. bonusCount must stay within 1 to 12; 0 throws
					// ArithmeticException, and anything above 12 stacks every cell on one
					// position.
					int gap = 12 / count;
					for(int i = 0; i < count; i++) {
						int position = posIndex % 12;
						int bonus = 0;
						// Each cell has a one-in-two chance to roll, and rolls 0 to 2 out of 10
						// give bonus types 1 to 3. So, when bonuses are enabled, a cell carries a
						// bonus 3 times in 20.
						if(bonusesEnabled && rng.nextBoolean()) {
							switch(rng.nextInt(10)) {
							case 0: bonus = 1; break;
							case 1: bonus = 2; break;
							case 2: bonus = 3; break;
							default: break;	
							}
						}
					
						// A cell without a bonus becomes a shield spot only when shields are
						// enabled; with bonuses alone it stays empty.
						if(bonus == 0) {
							if(shieldsEnabled) {
								obstMap.addShieldSpot(nextBonusRow, position);
							}
						} else {
							obstMap.addBonus(bonus, nextBonusRow, position);
						}
						posIndex += gap;
					}
				}
				 
				// bonusGap must be positive or this loop never ends.
				nextBonusRow +=  bonusGap.nextInRange(rng);
			}
		}
		
		// A single zones property sets only one of fixedZones and randomZones, and a second one is
		// refused, so only one of these branches ever has data.
		if(fixedZones == null) {
			if(randomZones != null) {
				// Zone markers stop one row before the window end.
				while(nextZoneRow >= begin && nextZoneRow < begin + 40 - 1) {
					int mask = randomZones[rng.nextInt(randomZones.length)];
					obstMap.addZone(mask, nextZoneRow);
					// Each step adds a randomZoneGap draw plus 3000 / spacing + 1 rows. spacing
					// comes from RaceConfig and must be non-zero, or the division throws.
					nextZoneRow += randomZoneGap.nextInRange(rng) + (3000 / spacing) + 1;
				}
			}
		} else {
			// Checks every pair against every row from fixedZoneRow up to the window end, so
			// several zones on one row are all added. A pair whose row was already scanned in an
			// earlier call is not placed again.
			for(int i = fixedZoneRow; i < begin + 40; i++) {
				for(IntPair p : fixedZones) {
					if(p.first == i) {
						obstMap.addZone(p.second, i);
					}
				}
			}
			// The next call resumes scanning here, even if its begin is lower.
			fixedZoneRow = begin + 40;
		}
		
		// A tunnel shape of 0 turns off power-ups in generated sections.
		boolean macro = tunnel.getShape() != 0; 
		while(nextConstructRow >= begin && nextConstructRow < begin + 40) {
			int count = 0;
			boolean applied = false;
			if(pendingConstructs != null) {
				// Only the head of the queue is checked, so placements are taken in written order,
				// and one with a later row holds back those listed after it. A placement applies
				// once the cursor passes its row. All that are due are applied at the same cursor
				// row, and count keeps the result of the last one.
				while(!pendingConstructs.isEmpty() && nextConstructRow > pendingConstructs.get(0).row) {
					ConstructPlacement s = pendingConstructs.remove(0);
					applied = true;
					count = obstMap.applyPattern(rng, s.pattern, nextConstructRow);
				}
			}
			
			// A section is generated only when no construct was applied at this cursor.
			if(!applied) {
				// Power-ups need a row before end and a tunnel shape other than 0; the roof needs
				// only the row before end.
				boolean powerups = nextConstructRow < end && macro;
				boolean roof = nextConstructRow < end;
				count = obstMap.generateSection(rng, lastTimeStamp, nextConstructRow, obstacleDensity, roof, powerups, 
						beamsEnabled, rollersEnabled, bouncersEnabled, spikesEnabled);
			}
			
			// For example, a section that returns 2 gives count 3, and with a rowStep draw of 4
			// the cursor moves 12 rows. The +1 means a result of 0 still moves the cursor by one
			// rowStep draw.
			count++;
			nextConstructRow += count * rowStep.nextInRange(rng);
		}
	}

	/**
	 * Only parse creates instances, and it sets every parsed field right after this call.
	 */
	private StagesModeRaceConfig(int speed, int track) {
		super(speed, track);
	}
	
	/**
	 * Reads the stream to its end, one property per line. Property names match in any case, and
	 * text after '#' is dropped. speed, track and obstacles are required. The track line has to
	 * come before obstacles, and each construct name must be defined before the constructs line
	 * that uses it. Number errors anywhere, including a range without '-', come back as
	 * ParseException with the line number.
	 */
	public static final StagesModeRaceConfig parse(InputStream in) throws ParseException, IOException {
		int lineNumber = 0;
		
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			
			// defines
			HashMap<String, IntTable> defines = new HashMap<String, IntTable>();

			// -1 means the property was not given
			int speed = -1;
			
			int trackLength = -1;
			ZoneEvent[] parts = null;
			
			// random zones
			int[] randomZones = null;
			IntRange randomZoneGap = null;
			
			// bonus generator ranges and fixed zones
			IntRange bonusGap = null;
			IntRange bonusCount = null;
			IntPair[] fixedZones = null;
			
			// bonuses 
			boolean shieldsEnabled = false;
			boolean bonusesEnabled = false;
			
			boolean seeded = false;
			long seed = 0;
			
			// obstacles
			int obstacleDensity = -1;
			boolean beamsEnabled = false;
			boolean rollersEnabled = false;
			boolean bouncersEnabled = false;
			boolean spikesEnabled = false;
			IntRange rowStep = null;
			
			ArrayList<ConstructPlacement> constructs = null;
			
			// parse the file line by line
			while(true) {
				String line = reader.readLine();
				if(line == null)
					break;
				lineNumber++;
				
				int comment = line.indexOf('#');
				if(comment >= 0)
					line = line.substring(0, comment);
				
				// skip empty lines
				if(line.trim().length() == 0)
					continue;
				
				// The split is at the first colon only, so a value such as "random:500" keeps its
				// own colon.
				int separator = line.indexOf(':');
				if(separator < 0)
					throw new ParseException("Lack of property declaration at line " + lineNumber);
				
				String property = line.substring(0, separator).trim();
				String value = line.substring(separator + 1).trim();
				
				
				if("speed".equalsIgnoreCase(property)) {
					if(speed > 0)
						throw new ParseException("duplicated speed property at line " + lineNumber);
					
					speed = Integer.parseInt(value);
				
				} else if("track".equalsIgnoreCase(property)) {
					if(trackLength > 0)
						throw new ParseException("duplicated track property at line " + lineNumber);
					
					// "random:N" sets only the length. parts stays null, so createGenerator picks
					// the random sequencer.
					if(value.toLowerCase().startsWith("random")) {
						
						separator = value.indexOf(':');
						if(separator < 0)
							throw new ParseException("no run length provided for random track at line " + lineNumber);
						
						trackLength = Integer.parseInt(value.substring(separator + 1));
					} else {
						parts = parseTrack(value);
						trackLength = totalLength(parts);
					}
				//////////////////////////////  ZONES
				} else if("zones".equalsIgnoreCase(property)) {
					if(fixedZones != null || randomZones != null)
						throw new ParseException("duplicated zones property at line " + lineNumber);
			
					if(value.toLowerCase().startsWith("random")) {
						// The format is "random, names..., min-max". Names are read until the
						// first token that is not a zone name, and that token is taken as the gap
						// range.
						StringTokenizer zt = new StringTokenizer(value, ",");
						if(!"random".equalsIgnoreCase(zt.nextToken().trim()))
							throw new ParseException("random has to be a separate token in zones description at line " + lineNumber);

						ArrayList<Integer> zones = new ArrayList<Integer>();
						String token = null;
						boolean hasMore = false;
						do {
							if(!zt.hasMoreTokens()) {
								token = null;
								break;
							}
							
							token = zt.nextToken().trim();
							
							// "all" is refused once any name is in the list, so it must come
							// first. Any name after it clashes with the ids it already added.
							if("all".equalsIgnoreCase(token)) {
								if(!zones.isEmpty())
									throw new ParseException("duplicate zone name in generator desc");
								zones.add(1);
								zones.add(2);
								zones.add(4);
								zones.add(3);
								zones.add(5);
								
								hasMore = true;
							} else {
								int segment = zoneId(token);
								hasMore = segment >= 0;
								if(hasMore) {
									if(zones.indexOf(segment) >= 0)
										throw new ParseException("duplicate zone name in generator desc");
									zones.add(segment);
								}
							}
						} while(hasMore);
						
						// The tokens ran out while names were still being read, so no range was
						// given.
						if(token == null)
							throw new ParseException("random zones has no generator frequ at line " + lineNumber);
						
						randomZoneGap = parseRange(token);
						if(zones.isEmpty())
							throw new ParseException("random zones has no allowed zones list at line " + lineNumber);
						
						randomZones = new int[zones.size()];
						for(int i =0; i < randomZones.length; i++)
							randomZones[i] = zones.get(i);
					} else {
						// Otherwise the value is a list of "name@row" entries.
						fixedZones = parseZones(value);
					}
				
				///////////////////////////////// BOUNSES =================================================
				} else if("bonuses".equalsIgnoreCase(property)) {
					if(shieldsEnabled || bonusesEnabled)
						throw new ParseException("duplicated bonuses property at line " + lineNumber);
					
					// The format is "items..., gap range, count range". For example, "shields,
					// 30-60, 1-4" enables shields, sets bonusGap to 30-60 and bonusCount to 1-4.
					StringTokenizer entries = new StringTokenizer(value, ",");
					// the first token that is not an item name holds the gap range
					String entry = null;
					while(entries.hasMoreTokens()) {
						entry = entries.nextToken().trim();
						
						if("all".equalsIgnoreCase(entry)) {
							if(bonusesEnabled || shieldsEnabled)
								throw new ParseException("duplicated item in bonuses generator desc at line " + lineNumber);
							
							shieldsEnabled = true;
							bonusesEnabled = true;
						} else if("shields".equalsIgnoreCase(entry)) {
							if(shieldsEnabled)
								throw new ParseException("duplicated item in bonuses generator desc at line " + lineNumber);
							shieldsEnabled = true;
						} else if("bonuses".equalsIgnoreCase(entry)) {
							if(bonusesEnabled)
								throw new ParseException("duplicated item in bonuses generator desc at line " + lineNumber);
							bonusesEnabled = true;
						} else 
							break;
					}
					
					// If the item names run to the end with no range after them, entry holds a
					// name, which parseRange rejects as a number error.
					if(!bonusesEnabled && !shieldsEnabled)
						throw new ParseException("at least one item should be enabled at bounses generator desc at line " + lineNumber);
					
					if(entry == null)
						throw new ParseException("syntax error in bonuses generator desc at line " + lineNumber);
					
					bonusGap = parseRange(entry);
					if(!entries.hasMoreTokens())
						throw new ParseException("syntax error in bonuses generator desc at line " + lineNumber);
					String amount = entries.nextToken();
					bonusCount = parseRange(amount);
					
				/////////////////// OBSTACLES
				} else if("obstacles".equalsIgnoreCase(property)){
					if(obstacleDensity > 0)
						throw new ParseException("duplicated obstacles property at line " + lineNumber);
					
					// The format is "items..., step range, density", and "cubes" or "all" must be
					// among the items. For example, "cubes, spikes, 2-4, 5" gives rowStep 2-4 and
					// density 5.
					StringTokenizer entries = new StringTokenizer(value, ",");
					boolean hasObstacles = false;
					// the first token that is not an item name holds the row step range
					String entry = null;
					while(entries.hasMoreTokens()) {
						entry = entries.nextToken().trim();
						
						if("all".equalsIgnoreCase(entry)) {
							if(beamsEnabled || rollersEnabled || bouncersEnabled || spikesEnabled || hasObstacles)
								throw new ParseException("duplicated item in obstacle generator desc at line " + lineNumber);
							
							beamsEnabled = true;
							rollersEnabled = true;
							bouncersEnabled = true;
							spikesEnabled = true;
							hasObstacles = true;
						} else if("beams".equalsIgnoreCase(entry)) {
							if(beamsEnabled)
								throw new ParseException("duplicated item in obstacle generator desc at line " + lineNumber);
							beamsEnabled = true;
						} else if("rollers".equalsIgnoreCase(entry)) {
							if(rollersEnabled)
								throw new ParseException("duplicated item in obstacle generator desc at line " + lineNumber);
							rollersEnabled = true;
						} else if("bouncers".equalsIgnoreCase(entry)) {						
							if(bouncersEnabled)
								throw new ParseException("duplicated item in obstacle generator desc at line " + lineNumber);
							bouncersEnabled = true;
						} else if("spikes".equalsIgnoreCase(entry)) {
							if(spikesEnabled)
								throw new ParseException("duplicated item in obstacle generator desc at line " + lineNumber);
							spikesEnabled = true;
						} else if("cubes".equalsIgnoreCase(entry)) {
							if(hasObstacles)
								throw new ParseException("duplicated item in obstacle generator desc at line " + lineNumber);
							hasObstacles = true;
						} else
							break;
					}
					
					if(!hasObstacles)
						throw new ParseException("cubes has to be enabled in obstacles generator desc at line " + lineNumber);
					
					if(entry == null)
						throw new ParseException("syntax error in obstacle generator desc at line " + lineNumber);
					
					rowStep = parseRange(entry);
					
					String density = entries.nextToken().trim();
					obstacleDensity = Integer.parseInt(density);
					
					// trackLength must already be set here, which is why the track line has to
					// come before obstacles.
					if(trackLength <= 0)
						throw new ParseException("syntax error in obstacle generator desc at line " + lineNumber);
					
				} else if("seed".equalsIgnoreCase(property)) {
					if(seeded)
						throw new ParseException("duplicated seed property at line " + lineNumber);
					seed = Long.parseLong(value);
					seeded = true;
				} else if("define".equalsIgnoreCase(property)) {
					// Defines collect in the map so that later constructs lines can refer to them.
					parseDefine(value, defines);	
				} else if("constructs".equalsIgnoreCase(property)){
					if(constructs != null)
						throw new ParseException("duplicated constructs property at line " + lineNumber);
					
					constructs = parseConstructs(value, defines);
				} else {
					throw new ParseException("unknow property " + property + " at line " + lineNumber);
				}
			}
			
			if(speed < 0 || trackLength < 0)
				throw new ParseException("speed or track not specified");
			if(obstacleDensity < 0)
				throw new ParseException("obstacle generator not configured");
			
			
			// Parsed values are copied onto the new config. Run state is left for createGenerator
			// to set.
			StagesModeRaceConfig config = new StagesModeRaceConfig(speed, trackLength);
			config.seeded = seeded;
			config.seed = seed;
			config.parts = parts;
			
			// bounses
			config.shieldsEnabled = shieldsEnabled;
			config.bonusesEnabled = bonusesEnabled;
			config.bonusGap = bonusGap;
			config.bonusCount = bonusCount;
			
			// zones
			config.fixedZones = fixedZones;
			config.randomZones = randomZones;
			config.randomZoneGap = randomZoneGap;
			
			// obstacles
			config.beamsEnabled = beamsEnabled;
			config.rollersEnabled = rollersEnabled;
			config.bouncersEnabled = bouncersEnabled;
			config.spikesEnabled = spikesEnabled;
			config.rowStep = rowStep;
			config.obstacleDensity = obstacleDensity;
			
			// constructs
			config.constructs = constructs;
			
			return config;
		
		} catch (NumberFormatException nfe) {
			throw new ParseException("Number parsing failed at line " + lineNumber, nfe);
		}
	}

	
	/**
	 * Sums the durations from index 1. parseTrack always gives entry 0 a duration of 0, so the sum
	 * equals all the rows written. For "in:10, flat:20" it gives 30.
	 */
	private static final int totalLength(ZoneEvent[] parts) {
		int total = 0;
		for(int i = 1, e = parts.length; i < e; i++)
			total += parts[i].duration;
		return total;
	}
	
	
	// specialized routines for obstacle generator scripts parsing
	
	private static final IntRange parseRange(String rangeString) {
		// Splits at the first '-', so a negative lower bound such as "-5-10" leaves an empty
		// minimum and fails. " 10 - 20 " gives IntRange(10, 20) after trimming.
		int separator = rangeString.indexOf('-');
		if(separator < 0)
			throw new NumberFormatException("No range separator char in string " + rangeString);
		String min = rangeString.substring(0, separator);
		String max = rangeString.substring(separator + 1);
		return new IntRange(Integer.parseInt(min.trim()), Integer.parseInt(max.trim()));
	}
	
	/**
	 * Each "type:rows" part yields an event with that part's type but with the previous part's
	 * rows as its duration, and one extra event closes the list with the last type and rows. The
	 * types are in 0, flat 1 and out 2. For "in:10, flat:20" this gives (0, 0), (1, 10), (1, 20).
	 */
	private static final ZoneEvent[] parseTrack(String desc) throws ParseException {
		StringTokenizer tokenizer = new StringTokenizer(desc, ",");
		ArrayList<ZoneEvent> events = new ArrayList<ZoneEvent>();
		
		int type = 0;
		int rows = 0;
		while(tokenizer.hasMoreTokens()) {
			String descPart = tokenizer.nextToken();
			String[] tokens = descPart.split(":");
			
			if("in".equalsIgnoreCase(tokens[0].trim()))
				type = 0;
			else if("out".equalsIgnoreCase(tokens[0].trim()))
				type = 2;
			else if("flat".equalsIgnoreCase(tokens[0].trim()))
				type = 1;
			else 
				throw new ParseException("Invalid part type " + tokens[0]);
	
			ZoneEvent pi = new ZoneEvent();
			pi.zone = type;
			// The duration is taken before rows is updated, which causes the one-part shift.
			pi.duration = rows;
			
			rows = Integer.parseInt(tokens[1]);
			events.add(pi);
		}
		
		ZoneEvent pi = new ZoneEvent();
		pi.zone = type;
		pi.duration = rows;
		events.add(pi);
		
		return events.toArray(new ZoneEvent[events.size()]);
	}
	
	/**
	 * Returns -1 for any other name, and the random zones parser uses that to end its list of
	 * names.
	 */
	private static final int zoneId(String name) {
		int segment = -1;
		if("blackout".equalsIgnoreCase(name)) {
			segment = 1;
		} else if("gravity".equalsIgnoreCase(name)) {
			segment = 2;
		} else if("nebula".equalsIgnoreCase(name)) {
			segment = 4;
		} else if("hueshift".equalsIgnoreCase(name)) {
			segment = 3;
		} else if("plasma".equalsIgnoreCase(name)) {
			segment = 5;
		}
		return segment;
	}
	
	/**
	 * Each "name@row" entry becomes a pair of row and zone id, with "any" mapped to 0. Rows must
	 * be positive, and the entries keep their written order.
	 */
	private static final IntPair[] parseZones(String desc) throws ParseException {
		StringTokenizer tokenizer = new StringTokenizer(desc, ",");
		ArrayList<IntPair> segments = new ArrayList<IntPair>();
		IntPair segment;
		while(tokenizer.hasMoreTokens()) {
			String part = tokenizer.nextToken();
			
			String[] sub = part.split("@");
			
			int id;
			
			if("any".equalsIgnoreCase(sub[0].trim())) {
				id = 0;
			} else {
				id = zoneId(sub[0].trim());
				if(id < 0)
					throw new ParseException("invalid zone name in zone list " + sub[0]);
			}
			
			segment = new IntPair();
			segment.second = id;
			segment.first = Integer.parseInt(sub[1].trim());
			
			if(segment.first <= 0)
				throw new ParseException("invalid zone segment " + sub[1] + " in zone list");
			
			segments.add(segment);
		}
		
		return segments.toArray(new IntPair[segments.size()]);
	}
	
	/**
	 * Format is "name, count, enabled, cells..., [colormap, colors...]". Cells come 12 per row, at
	 * least one row; with colormap, the colors must match the cells one for one. Only "true", in
	 * any case, paints the construct in one color.
	 */
	private static final void parseDefine(String desc, HashMap<String, IntTable> defines) throws ParseException {
		StringTokenizer tok = new StringTokenizer(desc, ",");
		
		String name = tok.nextToken().trim();
		int size = Integer.parseInt(tok.nextToken().trim());
		String enb = tok.nextToken().trim();
		boolean enabled = Boolean.parseBoolean(enb);
		String val;
		
		ArrayList<Integer> map = new ArrayList<Integer>();
		ArrayList<Integer> grid = new ArrayList<Integer>();
		boolean colored = false;
		
		// A repeated name is refused, whatever its layout.
		if(defines.containsKey(name))
			throw new ParseException("construct " + name + " already defined");
		
		// Every token before "colormap" is a cell value, and all tokens after it are colors.
		while(tok.hasMoreTokens()) {
			val = tok.nextToken().trim();
			if("colormap".equalsIgnoreCase(val)) {
				colored = true;
				break;
			}
			int value = Integer.parseInt(val);
			map.add(value);
		}
		
		// Together the two checks require a positive multiple of 12 cells; 24 cells make a 2-row
		// table.
		if(map.size() % 12 != 0)
			throw new ParseException("invalid construct map! number of cells = " + map.size());
		
		if(map.size() / 12 <= 0)
			throw new ParseException("invalid construct map! number of cells = " + map.size());
		
		IntTable pattern = new IntTable(map.size() / 12);
		
		if(colored) {
			pattern.colorMap = new int[map.size() / 12][12];
			while(tok.hasMoreTokens()) {
				val = tok.nextToken().trim();
				int value = Integer.parseInt(val);
				grid.add(value);
			}
			
			if(grid.size() != map.size())
				throw new ParseException("colors map do not match map size " + grid.size() + " != " + map.size());
		}
		
		// The count, given second in the line, is stored as extraRows.
		pattern.extraRows = size;
		pattern.singleColor = enabled;
		
		int count = 0;
		// Cells fill row by row, so value k goes to row k / 12, column k % 12. The 14th value (k =
		// 13) lands in row 1, column 1, and colors follow the same order.
		for(int i = 0; i < pattern.rows; i++) {
			for(int j = 0; j < 12; j++) {
				pattern.cells[i][j] = map.get(count);
				if(pattern.colorMap != null) {
					pattern.colorMap[i][j] = grid.get(count);
				}
				count++;
			}
		}
		
		defines.put(name, pattern);
	}
	
	/**
	 * Each "name@row" entry refers to a pattern defined earlier and a positive row, and entries
	 * naming the same define share one IntTable. The list keeps its written order, which is the
	 * order generateObstacles takes them in.
	 */
	private static final ArrayList<ConstructPlacement> parseConstructs(String desc, HashMap<String, IntTable> defines) throws ParseException {
		StringTokenizer tokenizer = new StringTokenizer(desc, ",");
		ArrayList<ConstructPlacement> segments = new ArrayList<ConstructPlacement>();
		ConstructPlacement segment;
		while(tokenizer.hasMoreTokens()) {
			String part = tokenizer.nextToken();
			String sub[] = part.split("@");
						
			IntTable pattern = defines.get(sub[0].trim());		
			if(pattern == null)
				throw new ParseException("invalid construct name " + sub[0] + " in constructs list");
			
			segment = new ConstructPlacement();
			segment.pattern = pattern;
			segment.row = Integer.parseInt(sub[1].trim());
			
			if(segment.row <= 0)
				throw new ParseException("invalid construct segment " + sub[1] + " in constructs list");
			
			segments.add(segment);
		}
		return segments;
	}

	/**
	 * Checked error for malformed stage text. The two-argument form keeps the
	 * NumberFormatException that parse wraps.
	 */
	public static class ParseException extends Exception {

		private static final long serialVersionUID = -2325354853838512770L;

		public ParseException(String desc) {
			super(desc);
		}
		public ParseException(String desc, Throwable cause) {
			super(desc, cause);
		}

	}

}
