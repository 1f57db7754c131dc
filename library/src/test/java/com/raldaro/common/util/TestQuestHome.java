/*
 * Checks where QuestHome places its install and state directories. With no override, both resolve
 * to the same existing directory. The override check sets "quest.state.dir" and runs inside a
 * freshly loaded copy of this class, so that QuestHome reads the property anew.
 */
package com.raldaro.common.util;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import junit.framework.TestCase;

public class TestQuestHome extends TestCase
{
	public void testHome()
	{
		final File home = QuestHome.getInstallDir();
		assertNotNull( home );
		assertTrue( home.exists() );
		assertTrue( home.isDirectory() );
		
		final File state = QuestHome.getStateDir();
		assertNotNull( state );
		assertTrue( state.exists() );
		assertTrue( state.isDirectory() );
		
		// Without "quest.state.dir", the state directory defaults to the install directory itself.
		assertTrue( home.equals( state ) );
	}
	
	public void testStateDirOverride()
	throws Exception
	{
		// run the check in a fresh class loader so QuestHome picks up the property anew
		URLClassLoader cl = new URLClassLoader( new URL[] {
				ClassFileUtils.getClassPathRoot( this.getClass() ).toURI().toURL(),
				ClassFileUtils.getClassPathRoot( QuestHome.class ).toURI().toURL(),
				ClassFileUtils.getClassPathRoot( TestCase.class ).toURI().toURL()
		}, null );
		// The loader has a null parent, so this class, QuestHome and JUnit load again from the
		// three class path roots, and any static state already set up in the normal loader is not
		// reused.
		Class testClass = cl.loadClass( this.getClass().getName() );
		// The method is private and static, so it needs setAccessible, and it is invoked with a
		// null target and no arguments.
		Method testMethod = testClass.getDeclaredMethod( "doTestStateDirOverride", null );
		testMethod.setAccessible( true );
		testMethod.invoke( null, null );
	}
	private static void doTestStateDirOverride()
	{
		// The property must be set before this copy of QuestHome first resolves its state
		// directory.
		System.setProperty( "quest.state.dir", QuestHome.getInstallFile( "state-test" ).getAbsolutePath() );
		assertEquals( new File( QuestHome.getInstallDir(), "state-test" ), QuestHome.getStateDir() );
	}
}
