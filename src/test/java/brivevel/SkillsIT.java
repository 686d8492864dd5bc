/*
 * Integration tests that drive the emulated game from a single start of play. Each test first
 * waits until no skill-effect flag is set, then readies or sets a skill and checks the flags after
 * a key press. All tests share static GameEngine state, so each one sets hintIndex before it
 * begins.
 */
package brivevel;

import static brivevel.Emulator.press;
import static brivevel.Emulator.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class SkillsIT {
	@BeforeClass
	public static void start() {
		Emulator.startPlaying();
	}

	private static void noSkillRunning() {
		// A skill counts as over only once all six effect flags are clear, so the next test starts
		// with nothing running.
		waitFor("the running skill to end", () -> !GameEngine.effectActive && !GameEngine.laserActive && !GameEngine.sweepActive
				&& !GameEngine.aiOffActive && !GameEngine.repairActive && !GameEngine.energyBallActive);
	}

	@Test
	public void hitsReadyTheNextSkillAndFireLaunchesIt() {
		GameEngine.hintIndex = 0;
		noSkillRunning();
		waitFor("the laser strike to be readied", () -> GameEngine.selectedSkill == 0 && GameEngine.readyShown);
		// Key 53 fires the readied skill, which clears the selection, progress and the ready flag.
		press(53);
		assertTrue(GameEngine.laserActive);
		assertEquals(-1, GameEngine.selectedSkill);
		assertEquals(0, GameEngine.progress);
		assertFalse(GameEngine.readyShown);
	}

	@Test
	public void theAiSkillChosenInTheOptionsLaunchesByItself() {
		GameEngine.hintIndex = 1;
		noSkillRunning();
		waitFor("the laser strike to launch by itself", () -> GameEngine.laserActive);
		assertEquals(-1, GameEngine.selectedSkill);
		GameEngine.hintIndex = 0;
	}

	@Test
	public void fireLaunchesTheReadiedSkillOfEachKind() {
		GameEngine.hintIndex = 0;
		for (int skill = 0; skill < 5; skill++) {
			noSkillRunning();
			int level = GameScene.weaponLevel;
			GameEngine.selectedSkill = skill;
			press(-5);
			assertEquals(-1, GameEngine.selectedSkill);
			switch (skill) {
			case 0:
				assertTrue(GameEngine.laserActive);
				break;
			case 1:
				assertTrue(GameEngine.sweepActive);
				break;
			case 2:
				assertTrue(GameEngine.aiOffActive);
				break;
			case 3:
				assertTrue(GameEngine.energyBallActive);
				assertTrue(PlayerShip.weaponDelay > 0);
				break;
			default:
				assertTrue(GameEngine.repairActive);
				// The repair needs a few frames to raise the level, which is capped at 5: level 2
				// becomes 3, but level 5 stays 5.
				Emulator.frames(5);
				assertEquals(Math.min(level + 1, 5), GameScene.weaponLevel);
			}
		}
	}
}
