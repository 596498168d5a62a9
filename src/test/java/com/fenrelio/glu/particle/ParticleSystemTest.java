package com.fenrelio.glu.particle;

import static org.junit.Assert.assertEquals;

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
		system.update(0.016f);

		assertEquals(2, first.updates);
		assertEquals(2, second.updates);
		assertEquals(1, leaving.updates);
		assertEquals(1, leavingLast.updates);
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
