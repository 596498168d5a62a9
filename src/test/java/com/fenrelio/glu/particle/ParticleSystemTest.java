/*
 * Robolectric tests of ParticleSystem. One checks that emitters removing themselves during an
 * update do not stop the others from being updated. The other checks that a run where particles
 * pile up finishes without throwing. CountingEmitter counts update() calls and, when told to,
 * removes itself from inside isAlive().
 */
package com.fenrelio.glu.particle;

import static org.junit.Assert.assertEquals;

import com.fenrelio.glu.GLVector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParticleSystemTest
{
	@Test
	public void anEmitterThatRemovesItselfDuringUpdateLeavesTheOthers()
	{
		ParticleSystem system = new ParticleSystem(10);
		CountingEmitter first = new CountingEmitter(system, false);
		CountingEmitter leaving = new CountingEmitter(system, true);
		CountingEmitter second = new CountingEmitter(system, false);
		CountingEmitter leavingLast = new CountingEmitter(system, true);
		system.addEmitter(first);
		system.addEmitter(leaving);
		system.addEmitter(second);
		system.addEmitter(leavingLast);

		// As a spark does once its row has passed: removeEmitter from isAlive, then false.
		system.update(0.016f);
		// Each leaver is counted once: its first pass updates it, then isAlive() removes it.
		// second comes right after a leaver, so its count of 2 shows that a removal mid-pass skips
		// no one; leavingLast covers removing the final emitter.
		system.update(0.016f);

		assertEquals(2, first.updates);
		assertEquals(2, second.updates);
		assertEquals(1, leaving.updates);
		assertEquals(1, leavingLast.updates);
	}

	@Test
	public void aFullPoolOfGrowingParticlesFitsTheArrays()
	{
		// As the main menu's emitter: one growing particle a frame, each alive over a second.
		ParticleSystem system = new ParticleSystem(10);
		// Twelve frames of 0.05 s make 0.6 s, under each particle's life, so none dies. At one
		// particle a frame, the count reaches the 10 given to the constructor by frame 10. The
		// test has no assert and passes when no update throws.
		system.addEmitter(new RandomEmitter(new GLVector(), 0, new Range(0.5f, 1.5f), new Range(30f, 50f), new Range(1.5f, 2f)));

		// Each growing particle is itself and its five tail points.
		for (int frame = 0; frame < 12; frame++)
			system.update(0.05f);
	}

	private static final class CountingEmitter implements Emitter
	{
		private final ParticleSystem	system;
		private final boolean			leaves;
		int								updates;

		CountingEmitter(ParticleSystem system, boolean leaves)
		{
			this.system = system;
			this.leaves = leaves;
		}

		public boolean emit(Particle p)
		{
			return true;
		}

		public boolean update(float dt)
		{
			updates++;
			return false;
		}

		public boolean isAlive()
		{
			if (leaves)
				system.removeEmitter(this);
			return !leaves;
		}
	}
}
