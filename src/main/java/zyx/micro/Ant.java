/*
 * Robocode robot that strafes toward random points on the enemy's far side and aims by
 * guess-factor bins. Each scan updates the enemy position in static fields and picks a bin row by
 * wall closeness, distance and lateral speed. When a real bullet is fired, it also launches a fan
 * of 127 virtual bullets. It then aims at the heaviest bin. onCustomEvent credits a bin when that
 * bin's wave reaches the enemy.
 */
package zyx.micro;

import robocode.AdvancedRobot;
import robocode.Condition;
import robocode.CustomEvent;
import robocode.ScannedRobotEvent;
import robocode.util.Utils;

public class Ant extends AdvancedRobot
{
	public static final int BINS = 127;
	public static final int W_SLICES = 2;
	public static final int D_SLICES = 9;
	public static final int LV_SLICES = 9;
	/**
	 * 126 steps of DELTA_ANGLE total about 1.2165, or twice MAE, so the fan spans bearing -MAE to
	 * +MAE.
	 */
	public static final double MAE = 0.6082455789102096;
	public static final double DELTA_ANGLE = 0.009654691728733485;
	/**
	 * Indexed by wall flag, distance per 100 (capped at 8), integer lateral speed (0 to 8), then
	 * bin.
	 */
	public static int[][][][] bins_ = new int[W_SLICES][D_SLICES][LV_SLICES][BINS];
	public static double ex_;
	public static double ey_;
	public static int edirection_ = 1;
	public static double tx_;
	public static double ty_;

	public void run()
	{
		setAdjustGunForRobotTurn(true);
		setAdjustRadarForGunTurn(true);
		setTurnRadarRightRadians(Double.POSITIVE_INFINITY);
	}

	// picks a random destination on the side of the field away from the enemy
	private static void CreateTarget()
	{
		// x falls in 50–300, moved to 500–750 when the enemy is in the left half.
		tx_ = Math.random() * 250 + 50;

		if(ex_ < 400)
		{
			tx_ += 450;
		}

		ty_ = Math.random() * 500 + 50;
	}

	static class VirtualBullet extends Condition
	{
		public int[] bins_;
		public int index_;
		public double travelled_;
		public double bearing_;
		public double x_;
		public double y_;

		public boolean test()
		{
			// 14 per tick matches a power-2 bullet's speed, 20 - 3*2.
			travelled_ += 14;

			if(Sq(x_ - ex_) + Sq(y_ - ey_) <= Sq(travelled_))
			{
				return true;
			}

			return false;
		}
	}

	public void onCustomEvent(CustomEvent e)
	{
		VirtualBullet vb = (VirtualBullet) e.getCondition();

		// Credit only if this bin's ray passes within about 18.7 units (squared 350) of the enemy.
		if(Sq(vb.x_ + Math.sin(vb.bearing_) * vb.travelled_ - ex_) +
			Sq(vb.y_ + Math.cos(vb.bearing_) * vb.travelled_ - ey_) < 350.0)
		{
			vb.bins_[vb.index_] += 3;

			if(vb.index_ != 0)
			{
				++vb.bins_[vb.index_ - 1];
			}

			if(vb.index_ != 126)
			{
				++vb.bins_[vb.index_ + 1];
			}
		}

		removeCustomEvent(vb);
	}

	public void onScannedRobot(ScannedRobotEvent e)
	{
		double bearing = getHeadingRadians();
		double x = getX();
		double y = getY();
		double move_angle = Utils.normalRelativeAngle(Math.atan2(tx_ - x, ty_ - y) - bearing);
		// bearing becomes the absolute bearing to the enemy.
		double lateral_velocity = e.getVelocity() * Math.sin(e.getHeadingRadians() - (bearing += e.getBearingRadians()));
		double distance = e.getDistance();
		ex_ = x + Math.sin(bearing) * distance;
		ey_ = y + Math.cos(bearing) * distance;

		if(lateral_velocity != 0)
		{
			edirection_ = (lateral_velocity < 0) ? -1 : 1;
		}

		// The 1.9 factor overshoots so the radar sweeps past the enemy.
		setTurnRadarRightRadians(Utils.normalRelativeAngle(bearing - getRadarHeadingRadians()) * 1.9);

		if(Sq(x - tx_) + Sq(y - ty_) < Sq(100))
		{
			CreateTarget();
		}

		// guess factor targeting
		int best = BINS / 2;
		double aim = bearing;
		// Wall flag is 0 when the enemy is at least 40 from every edge of an 800x600 field.
		int[] bins = bins_[((ex_ >= 40) && (ex_ <= 760) && (ey_ >= 40) && (ey_ <= 560)) ? 0 : 1][Math.min((int) distance / 100, D_SLICES - 1)][(int) Math.abs(lateral_velocity)];

		bearing -= MAE;
		int delta_i = (edirection_ == 1) ? 1 : -1;
		int dest_i = (edirection_ == 1) ? BINS : -1;
		int start_i = (edirection_ == 1) ? 0 : BINS - 1;
		// Waves are added only if a bullet was really fired.
		boolean sync = setFireBullet(2) != null;

		for(int i = start_i; i != dest_i; i += delta_i)
		{
			VirtualBullet vb = new VirtualBullet();
			vb.index_ = i;
			vb.bearing_ = bearing;
			vb.x_ = x;
			vb.y_ = y;
			vb.bins_ = bins;

			if(sync)
			{
				addCustomEvent(vb);
			}

			// Strict comparison keeps the middle bin on ties.
			if(bins[i] > bins[best])
			{
				best = i;
				aim = bearing;
			}

			bearing += DELTA_ANGLE;
		}

		setTurnGunRightRadians(Utils.normalRelativeAngle(aim - getGunHeadingRadians()));

		int ahead = 100;

		// Targets behind are reached by reversing, keeping the turn within π/2.
		if(Math.abs(move_angle) > Math.PI / 2)
		{
			move_angle -= Math.signum(move_angle) * Math.PI;
			ahead = -ahead;
		}

		setTurnRightRadians(move_angle);
		setAhead(ahead);
	}

	private static double Sq(double x) { return x * x; }
}
