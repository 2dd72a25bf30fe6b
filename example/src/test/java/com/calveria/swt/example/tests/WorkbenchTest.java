package com.calveria.swt.example.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calveria.swt.example.Launcher;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Runs {@link WorkbenchCheck} in a workbench started from the jars, as the example starts. */
class WorkbenchTest {

	@Test
	void editorsWorkInTheRunningWorkbench() throws Exception {
		// The build must set plugins.dir. The relative class folders resolve against the working
		// directory and make the test application available as a plug-in.
		Object result = Launcher.launch(new File(System.getProperty("plugins.dir")), "com.calveria.swt.example.tests.check",
			List.of(new File("target/classes"), new File("target/test-classes")));
		assertEquals("OK", result);
	}
}
