package com.welvitro.scm;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.welvitro.scm.impl.none.NoneSystem;

import org.junit.Test;

public class ScmUtilsTest {

	@Test
	public void findsARegisteredSystemByTokenIgnoringCase() {
		assertSame(NoneSystem.INSTANCE, ScmUtils.getScmSystemFromToken("none"));
		assertSame(NoneSystem.INSTANCE, ScmUtils.getScmSystemFromToken("None"));
		assertNull(ScmUtils.getScmSystemFromToken("no-such-system"));
	}
}
