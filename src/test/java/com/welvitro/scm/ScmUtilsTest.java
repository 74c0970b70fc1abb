/*
 * Checks that getScmSystemFromToken ignores case, accepts an alias ("diff" for LocalSystem) and
 * returns null for an unknown token.
 */
package com.welvitro.scm;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.welvitro.scm.impl.local.LocalSystem;
import com.welvitro.scm.impl.none.NoneSystem;

import org.junit.Test;

public class ScmUtilsTest {

	@Test
	public void findsARegisteredSystemByTokenOrAliasIgnoringCase() {
		assertSame(NoneSystem.INSTANCE, ScmUtils.getScmSystemFromToken("none"));
		assertSame(NoneSystem.INSTANCE, ScmUtils.getScmSystemFromToken("None"));
		assertSame(LocalSystem.INSTANCE, ScmUtils.getScmSystemFromToken("diff"));
		assertNull(ScmUtils.getScmSystemFromToken("no-such-system"));
	}
}
