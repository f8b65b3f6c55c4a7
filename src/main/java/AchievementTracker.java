/*
 * Records, per track, the best count and highest level in six cells, and derives eight achievement
 * flags from them. update is the only writer. It raises a cell and adds the gain to the progress
 * totals. For tracks in a flagged group of the ResourceTable, it also rescans the stored cells and
 * the table to set flags. save and load use the same field order, and both clear the static dirty
 * marker that update sets.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public final class AchievementTracker {
   private String name = "";
   private long totalScore = 0L;
   private int levelA = 0;
   private int levelB = 0;
   /**
    * Static, so an update on any tracker marks the data as changed until the next save or load.
    */
   public static boolean dirty = false;
   /**
    * Earned flags; setFlag ignores indexes outside 0 to 7, and isFlagSet reads them as false.
    */
   private boolean[] flags = new boolean[8];
   /**
    * Bit i is set when flag i is first earned during the latest update; load does not restore it.
    */
   public int flagMask = 0;
   // Per track: six packed ints (2 rows of 3 columns), level in the top 4 bits, count in the low 28 bits.
   private final Hashtable entries = new Hashtable();
   /**
    * Sum of all count gains; weightedProgress adds only the gains made in flagged groups.
    */
   private long totalProgress = 0L;
   private long weightedProgress = 0L;

   private static String keyOf(Track track) {
      return track == null?null:track.id;
   }

   public final int getStars(Track track, int column, int row) {
      String key;
      if((key = keyOf(track)) == null) {
         return 0;
      }

      int[] values;
      return (values = (int[])this.entries.get(key)) == null?0:this.extractStars(values, column, row);
   }

   /**
    * Cells are stored row-major, so column 2 of row 1 is index 5; callers must pass column 0 to 2
    * and row 0 to 1.
    */
   private int extractStars(int[] values, int column, int row) {
      return values[row * 3 + column] >>> 28 & 0xf;
   }

   private int extractScore(int[] values, int column, int row) {
      return values[row * 3 + column] & 268435455;
   }

   /**
    * Creates an all-zero array only when the key has none, so existing cells survive repeated
    * calls.
    */
   public final void ensureEntry(Track track) {
      String key = keyOf(track);
      if(null == this.entries.get(key)) {
         int[] values = new int[6];
         this.entries.put(key, values);
      }
   }

   /**
    * Does nothing past clearing flagMask unless level is at least 3, count at least 1 and the
    * track has a key. Count and level are each raised to their new maximum independently. Example:
    * a cell holding count 800 at level 4, updated with count 1000 at level 3, ends as count 1000
    * at level 4 and adds 200 to totalProgress.
    */
   public final void update(ResourceTable table, Track track, int count, int level, int streak, int group, int column, int row) {
      dirty = true;
      // Reset before the guards, so a rejected update reports no new flags.
      this.flagMask = 0;
      if(level >= 3) {
         if(count >= 1) {
            if(track != null) {
               String key = keyOf(track);
               if(key != null) {
                  this.ensureEntry(track);
                  int[] values = (int[])this.entries.get(key);
                  int previousCount = this.extractScore(values, column, row);
                  // Stays 0 unless the count improves, so the totals grow only by real gains.
                  int gained = 0;
                  if(previousCount < count) {
                     // Keep the level bits, clear the count bits, then store the new count.
                     values[row * 3 + column] &= -268435456;
                     values[row * 3 + column] |= 268435455 & count;
                     gained = count - previousCount;
                  }

                  this.totalProgress += (long)gained;
                  if(table.isFlagged(group)) {
                     this.weightedProgress += (long)gained;
                  }

                  if(this.extractStars(values, column, row) < level) {
                     // Keep the count bits and replace the top four with level; level 5 with count
                     // 1000 packs as (5 << 28) | 1000.
                     values[row * 3 + column] &= 268435455;
                     values[row * 3 + column] |= 0xf0000000 & level << 28;
                  }

                  if(table.isFlagged(group)) {
                     if(count > 150000) {
                        this.setFlag(10);
                     }

                     if(streak > 300) {
                        this.setFlag(9);
                     }

                     // Flags are recomputed from all stored cells, not just the cell this update
                     // changed.
                     int firstRowTracks = 0;
                     int secondRowTracks = 0;
                     int playedTracks = 0;

                     // Counts every stored key with any nonzero cell, whether or not its track is
                     // in the table.
                     for(Enumeration keys = this.entries.keys(); keys.hasMoreElements(); ) {
                        boolean played = false;
                        int[] trackValues;
                        if((trackValues = (int[])this.entries.get(keys.nextElement())) == null) {
                           continue;
                        }

                        for(int trackColumn = 0; trackColumn < 3; ++trackColumn) {
                           for(int trackRow = 0; trackRow < 2; ++trackRow) {
                              if(this.extractScore(trackValues, trackColumn, trackRow) > 0) {
                                 played = true;
                                 break;
                              }
                           }

                           if(played) {
                              break;
                           }
                        }

                        if(played) {
                           ++playedTracks;
                        }
                     }

                     int masteredTracks = 0;
                     int totalTracks = 0;
                     int groupCount = table.size2();

                     // Per flagged group, totalTracks sums the entry counts, and the row counters
                     // count entries with any count in row 0 or row 1.
                     for(int groupIndex = 0; groupIndex < groupCount; ++groupIndex) {
                        if(table.isFlagged(groupIndex)) {
                           int entryCount = table.getEntryCount(groupIndex);
                           int completedColumns = 0;
                           totalTracks += entryCount;

                           for(int entryIndex = 0; entryIndex < entryCount; ++entryIndex) {
                              Track entry = table.getEntry(groupIndex, entryIndex);
                              if(entry != null) {
                                 String entryKey = keyOf(entry);
                                 if(entryKey != null) {
                                    int[] entryValues;
                                    if((entryValues = (int[])this.entries.get(entryKey)) != null) {
                                       boolean hasFirstRow = false;
                                       boolean hasSecondRow = false;
                                       boolean mastered = false;

                                       for(int entryColumn = 0; entryColumn < 3; ++entryColumn) {
                                          boolean columnDone = false;

                                          for(int entryRow = 0; entryRow < 2; ++entryRow) {
                                             int entryCountValue = this.extractScore(entryValues, entryColumn, entryRow);
                                             int entryLevel = this.extractStars(entryValues, entryColumn, entryRow);
                                             if(entryCountValue >= 1) {
                                                if(entryRow == 0) {
                                                   hasFirstRow = true;
                                                } else {
                                                   hasSecondRow = true;
                                                }

                                                // A column is finished when column 2 has a count,
                                                // and also column 1 when GameOptions.slowHandset is
                                                // set. Only a finished cell at level 5 or above
                                                // makes a track mastered. With slowHandset, one
                                                // track can add 2 to completedColumns.
                                                if(entryColumn == 2 || GameOptions.slowHandset && entryColumn == 1) {
                                                   columnDone = true;
                                                   if(entryLevel >= 5) {
                                                      mastered = true;
                                                   }
                                                }
                                             }
                                          }

                                          if(columnDone) {
                                             ++completedColumns;
                                          }
                                       }

                                       if(hasFirstRow) {
                                          ++firstRowTracks;
                                       }

                                       if(hasSecondRow) {
                                          ++secondRowTracks;
                                       }

                                       if(mastered) {
                                          ++masteredTracks;
                                       }
                                    }
                                 }
                              }
                           }

                           // Groups 0, 1 and 2 set flags 1, 2 and 3; other flagged groups set
                           // nothing here.
                           if(completedColumns >= entryCount) {
                              switch(groupIndex) {
                                 case 0:
                                    this.setFlag(1);
                                    break;
                                 case 1:
                                    this.setFlag(2);
                                    break;
                                 case 2:
                                    this.setFlag(3);
                              }
                           }
                        }
                     }

                     // Example: 12 mastered tracks set flags 6 and 7 but not 8.
                     if(playedTracks >= 5) {
                        this.setFlag(0);
                     }

                     // Flag 4 needs a row 1 count on every entry of every flagged group, and flag
                     // 5 the same for row 0.
                     if(secondRowTracks >= totalTracks) {
                        this.setFlag(4);
                     }

                     if(firstRowTracks >= totalTracks) {
                        this.setFlag(5);
                     }

                     if(masteredTracks >= 5) {
                        this.setFlag(6);
                     }

                     if(masteredTracks >= 10) {
                        this.setFlag(7);
                     }

                     if(masteredTracks >= 15) {
                        this.setFlag(8);
                     }

                  }
               }
            }
         }
      }
   }

   /**
    * flagMask is added to only while the flag is clear, so each bit is added at most once and
    * never carries into another.
    */
   private void setFlag(int index) {
      if(index >= 0 && index < 8) {
         if(!this.flags[index]) {
            this.flagMask += 1 << index;
         }

         this.flags[index] = true;
      }
   }

   public final boolean isFlagSet(int index) {
      return index >= 0 && index < 8?this.flags[index]:false;
   }

   public final int getScore(Track track, int column, int row) {
      if(track == null) {
         return 0;
      } else if(row >= 0 && row < 2) {
         if(column >= 0 && column < 3) {
            String key;
            int[] values;
            return (key = keyOf(track)) == null?0:((values = (int[])this.entries.get(key)) == null?0:this.extractScore(values, column, row));
         }

         return 0;
      } else {
         return 0;
      }
   }

   public final long getWeightedProgress() {
      return this.weightedProgress;
   }

   /**
    * Group 0 and unflagged groups are always open. Otherwise, every entry of the previous group
    * needs a count above 1 in this column in either row, so an empty previous group passes.
    */
   public final boolean isPrereqMet(ResourceTable table, int column, int group) {
      if(group <= 0) {
         return true;
      } else if(!table.isFlagged(group)) {
         return true;
      } else {
         int previousGroup = group - 1;
         int entryCount = table.getEntryCount(previousGroup);

         for(int entryIndex = 0; entryIndex < entryCount; ++entryIndex) {
            Track entry = table.getEntry(previousGroup, entryIndex);
            boolean played = false;

            for(int row = 0; row < 2; ++row) {
               if(this.getScore(entry, column, row) > 1) {
                  played = true;
               }
            }

            if(!played) {
               return false;
            }
         }

         return true;
      }
   }

   /**
    * Checks the group itself and skips entries with hasEncore. getEntry must return non-null for
    * each index below getEntryCount, since hasEncore is read directly.
    */
   public final boolean isUnlockable(ResourceTable table, int column, int group) {
      if(!table.isFlagged(group)) {
         return true;
      } else {
         int entryCount = table.getEntryCount(group);

         for(int entryIndex = 0; entryIndex < entryCount; ++entryIndex) {
            Track entry;
            if(!(entry = table.getEntry(group, entryIndex)).hasEncore) {
               boolean played = false;

               for(int row = 0; row < 2; ++row) {
                  if(this.getScore(entry, column, row) > 1) {
                     played = true;
                  }
               }

               if(!played) {
                  return false;
               }
            }
         }

         return true;
      }
   }

   /**
    * Writes name, score, both levels, both progress totals, a flag count of 8 and one byte per
    * flag. Then come an entry count byte and, per entry, its key, a column count of 3, and each
    * column index followed by its row 0 and row 1 ints. includeAll does not change the output.
    */
   public final void save(DataOutputStream out, boolean includeAll) throws IOException {
      dirty = false;
      out.writeUTF(this.name);
      out.writeLong(this.totalScore);
      out.writeInt(this.levelA);
      out.writeInt(this.levelB);
      out.writeLong(this.totalProgress);
      out.writeLong(this.weightedProgress);
      out.writeByte(8);

      for(int index = 0; index < 8; ++index) {
         out.writeByte(this.isFlagSet(index)?1:0);
      }

      // Only the low eight bits are written, and load reads a signed byte, so 0 to 127 entries
      // round-trip.
      out.writeByte((byte)this.entries.size());
      Enumeration keys = this.entries.keys();

      while(keys.hasMoreElements()) {
         String key = (String)keys.nextElement();
         int[] values = (int[])this.entries.get(key);
         out.writeUTF(key);
         out.writeByte(3);

         for(int column = 0; column < 3; ++column) {
            out.writeByte(column);

            for(int row = 0; row < 2; ++row) {
               out.writeInt(values[row * 3 + column]);
            }
         }
      }

   }

   public final void load(DataInputStream in, boolean includeAll) throws IOException {
      dirty = false;

      for(int index = 0; index < 8; index++) {
         this.flags[index] = false;
      }

      // Cleared first so nothing from the previous state mixes with the loaded one.
      this.entries.clear();
      this.name = in.readUTF();
      this.totalScore = in.readLong();
      this.levelA = in.readInt();
      this.levelB = in.readInt();
      this.totalProgress = in.readLong();
      this.weightedProgress = in.readLong();
      byte flagCount;
      if((flagCount = in.readByte()) >= 8) {
         flagCount = 8;
      }

      for(int index = 0; index < flagCount; index++)
         this.flags[index] = 1 == in.readByte();

      byte entryCount = in.readByte();

      for(int entryIndex = 0; entryIndex < entryCount; entryIndex++) {
         String key = in.readUTF();
         byte columnCount = in.readByte();
         int[] values = new int[6];
         this.entries.put(key, values);

         for(int columnIndex = 0; columnIndex < columnCount; columnIndex++) {
            // The stored index picks the slot and must be 0 to 2, so columns may come in any order
            // and unlisted ones stay 0.
            byte column = in.readByte();

            for(int row = 0; row < 2; row++)
               values[row * 3 + column] = in.readInt();
         }
      }
   }
}
