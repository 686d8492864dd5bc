/*
 * Keeps the high scores and the options in two RMS record stores, each holding one record with ID
 * 1. The constructor opens or creates both stores and loads them into the static arrays.
 * saveScores and saveOptions write those arrays back, so the constructor must run before either of
 * them. addScore changes only the in-memory table, which reaches storage when saveScores is
 * called.
 */
package brivevel;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

// Persists 10 high-score slots (2 bytes each) and 20-byte option block in two record stores.
public final class ScoreStore {
  static byte[] scores;
  static byte[] options;
  static RecordStore optionStore;
  static RecordStore scoreStore;
  byte scoreCount;

  public ScoreStore() {
    this.scoreCount = 10;
    try {
      scoreStore = RecordStore.openRecordStore("df406", true);
      scores = new byte[this.scoreCount * 2];
      // An empty store first gets a zero-filled record, so getRecord(1) has something to read,
      // since RMS numbers the first record 1.
      if (scoreStore.getNumRecords() == 0) {
        scoreStore.addRecord(scores, 0, scores.length);
      }
      scoreStore.getRecord(1, scores, 0);
      optionStore = RecordStore.openRecordStore("dfop6", true);
      options = new byte[20];
      // Byte 0 is the sound flag, which defaults to 1 for a new store.
      options[0] = 1;
      if (optionStore.getNumRecords() == 0) {
        options[0] = 1;
        optionStore.addRecord(options, 0, options.length);
      }
      optionStore.getRecord(1, options, 0);
      GameCanvas.musicPlaying = false;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void saveScores() {
    try {
      scoreStore.setRecord(1, scores, 0, scores.length);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void saveOptions(boolean soundOn) {
    if (soundOn) {
      options[0] = 1;
    } else {
      options[0] = 0;
    }
    try {
      // Write errors are swallowed, so the in-memory options stay as set.
      optionStore.setRecord(1, options, 0, options.length);
    } catch (InvalidRecordIDException e) {
    } catch (RecordStoreNotOpenException e) {
    } catch (RecordStoreException e) {
    }
  }

  public final void addScore(short score) {
    for (int i = 0; i < this.scoreCount; i++) {
      // Each slot is an unsigned big-endian 16-bit value. Only a strictly greater score is
      // inserted, so it goes below any equal entries.
      if (score > (((scores[i * 2] << 8) & 65280) | (scores[(i * 2) + 1] & 255))) {
        // Slots shift from the bottom up so that each is copied before it is overwritten.
        // Inserting at slot 2 moves 8 to 9 down to 2 to 3, and the old slot 9 is dropped.
        for (int j = this.scoreCount - 1; j > i; j--) {
          for (int b = 0; b < 2; b++) {
            scores[(j * 2) + b] = scores[((j - 1) * 2) + b];
          }
        }
        scores[i * 2] = (byte) (score >> 8);
        scores[(i * 2) + 1] = (byte) score;
        return;
      }
    }
  }
}
