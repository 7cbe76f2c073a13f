/*
 * Runs the built Ant robot in a headless Robocode engine against sample robots and checks its
 * radar, movement and gun from the per-turn snapshots. One five-round battle against SpinBot is
 * run once before all tests; its snapshots and sorted results sit in static fields that three of
 * the tests read. The gun test runs its own ten-round battle against Walls. Battle copies the
 * compiled classes into an engine home under target before each run, so the tests always fight the
 * latest build.
 */
package zyx.micro;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.*;
import java.util.*;
import java.util.stream.*;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import robocode.BattleResults;
import robocode.control.*;
import robocode.control.events.*;
import robocode.control.snapshot.*;
import robocode.util.Utils;

// Fights the built robot in Robocode's engine and checks each job on what the engine reports.
public class AntTest
{
	/**
	 * Filled once by SpinBot before any test runs; each entry is one turn, with Ant at robot index
	 * 0.
	 */
	static List<ITurnSnapshot> spin_ = new ArrayList<>();
	/**
	 * Results sorted by rank, so index 0 is the robot that finished first.
	 */
	static BattleResults[] results_;

	@BeforeAll
	static void SpinBot() throws Exception
	{
		results_ = Battle("sample.SpinBot", 5, spin_);
	}

	// Runs the robot (robot 0) against the enemy; fills turns with every turn's snapshot.
	static BattleResults[] Battle(String enemy, int rounds, List<ITurnSnapshot> turns) throws Exception
	{
		Path robots = Path.of("target/robotest/robots"), ant = robots.resolve("zyx/micro");
		Files.createDirectories(ant);

		if(!Files.exists(robots.resolve("sample")))
		{
			// Made only when absent, because creating a link over an existing path throws.
			Files.createSymbolicLink(robots.resolve("sample"), Path.of("/usr/share/games/robocode/robots/sample"));
		}

		for(String file : new String[] {"Ant.class", "Ant$VirtualBullet.class"})
		{
			Files.copy(Path.of("target/classes/zyx/micro", file), ant.resolve(file), StandardCopyOption.REPLACE_EXISTING);
		}

		// One-element array so the anonymous listener can store the results into it.
		BattleResults[][] results = {null};
		RobocodeEngine engine = new RobocodeEngine(new File("target/robotest"));
		engine.addBattleListener(new BattleAdaptor()
		{
			public void onTurnEnded(TurnEndedEvent e) { turns.add(e.getTurnSnapshot()); }
			public void onBattleCompleted(BattleCompletedEvent e) { results[0] = e.getSortedResults(); }
		});
		// Ant is listed first, which is why the tests take robot 0 as Ant and robot 1 as the
		// enemy.
		RobotSpecification[] specs = engine.getLocalRepository("zyx.micro.Ant*," + enemy);
		// Passing true waits for the battle to end, so results[0] is set before it is returned.
		engine.runBattle(new BattleSpecification(rounds, new BattlefieldSpecification(800, 600), specs), true);
		engine.close();
		return results[0];
	}

	static boolean BothAlive(ITurnSnapshot t)
	{
		return !t.getRobots()[0].getState().isDead() && !t.getRobots()[1].getState().isDead();
	}

	@Test
	public void battleIsWonWithBulletDamage()
	{
		// Rounds count from 0, so a last round of 4 shows all five rounds were played.
		assertEquals(4, spin_.get(spin_.size() - 1).getRound());
		assertEquals("zyx.micro.Ant*", results_[0].getTeamLeaderName());
		assertTrue(results_[0].getBulletDamage() > 0);
	}

	@Test
	public void radarStaysOnTheEnemyOnceSeen()
	{
		int locked = 0, on = 0, round = -1;

		for(ITurnSnapshot t : spin_)
		{
			IRobotSnapshot a = t.getRobots()[0], b = t.getRobots()[1];
			// atan2 of dx over dy gives Robocode's bearing, 0 north and clockwise; within 0.2 rad
			// counts as on target.
			boolean near = Math.abs(Utils.normalRelativeAngle(Math.atan2(b.getX() - a.getX(), b.getY() - a.getY()) - a.getRadarHeading())) < 0.2;

			if(!BothAlive(t))
			{
				continue;
			}

			if(near)
			{
				// From the first turn the radar is near in a round, every later live turn of that
				// round counts toward locked.
				round = t.getRound();
			}

			if(round == t.getRound())
			{
				++locked;
				on += near ? 1 : 0;
			}
		}

		assertTrue(on > 0.9 * locked, on + " of " + locked);
	}

	@Test
	public void movesOnTheHalfAwayFromTheEnemy()
	{
		int turns = 0, away = 0, forward = 0, backward = 0, left = 0;
		double speed = 0, heading = 0;

		for(ITurnSnapshot t : spin_)
		{
			IRobotSnapshot a = t.getRobots()[0], b = t.getRobots()[1];

			if(t.getTurn() > 50 && BothAlive(t))
			{
				++turns;
				// The field is 800 wide, so x = 400 splits it; this counts turns on opposite
				// halves.
				away += ((a.getX() < 400) != (b.getX() < 400)) ? 1 : 0;
				forward += (a.getVelocity() > 0) ? 1 : 0;
				backward += (a.getVelocity() < 0) ? 1 : 0;
				speed += Math.abs(a.getVelocity());
				// Backing up to a point behind on the right turns the body left.
				left += (a.getVelocity() < 0 && Utils.normalRelativeAngle(a.getBodyHeading() - heading) < 0) ? 1 : 0;
			}

			// Updated on every turn, skipped ones included, so the next turn compares against the
			// one just before it.
			heading = a.getBodyHeading();
		}

		assertTrue(away > 0.6 * turns, away + " of " + turns);
		// Needs an average speed above 4 px a turn, with at least 5% of turns each forward and
		// backward.
		assertTrue(speed > 4 * turns && forward > 0.05 * turns && backward > 0.05 * turns && left > 0.01 * turns, speed / turns + " " + forward + " " + backward + " " + left + " of " + turns);
	}

	@Test
	public void gunLearnsAcrossRoundsWithPowerTwoBullets() throws Exception
	{
		List<ITurnSnapshot> turns = new ArrayList<>();
		Battle("sample.Walls", 10, turns);
		Set<Integer> seen = new HashSet<>();
		double[] factors = new double[10];
		int[] shots = new int[10];

		for(ITurnSnapshot t : turns)
		{
			IRobotSnapshot a = t.getRobots()[0], w = t.getRobots()[1];

			for(IBulletSnapshot b : t.getBullets())
			{
				// Round times 100000 plus bullet id lets each bullet be checked once, not on every
				// turn it is in flight.
				if(b.getOwnerIndex() == 0 && seen.add(t.getRound() * 100000 + b.getBulletId()))
				{
					assertTrue(b.getPower() == 2 || a.getEnergy() < 2, "power " + b.getPower());

					// The shot's guess factor: its angle off head-on, toward where the enemy crosses the line
					// of fire, over the widest angle it can get away; counted while it crosses at 2 px a turn.
					double bearing = Math.atan2(w.getX() - a.getX(), w.getY() - a.getY());
					// Enemy's velocity across the line of fire; sign says which side it moves to.
					double across = w.getVelocity() * Math.sin(w.getBodyHeading() - bearing);

					if(Math.abs(across) >= 2)
					{
						factors[t.getRound()] += Math.signum(across) * Utils.normalRelativeAngle(b.getHeading() - bearing) / Ant.MAE;
						++shots[t.getRound()];
					}
				}
			}
		}

		// Walls is best hit well ahead of head-on: the first two rounds' aim against the last five's.
		double first = (factors[0] + factors[1]) / (shots[0] + shots[1]);
		// Rounds 5 through 9.
		double later = DoubleStream.of(factors).skip(5).sum() / IntStream.of(shots).skip(5).sum();
		assertTrue(later > first + 0.08, first + " then " + later);
	}
}
