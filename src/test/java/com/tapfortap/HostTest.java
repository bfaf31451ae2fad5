/*
 * Gives each test a fresh TestHost at log level ERROR and closes its server afterwards; events
 * collects what a subclass's listener reports.
 */
package com.tapfortap;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;

/**
 * Base of the tests: a new TestHost for each test, stopped after it, and the events that the
 * test's listener records.
 */
abstract class HostTest {
	TestHost host;
	final List<String> events = new ArrayList<String>();

	@Before
	public void startHost() throws Exception {
		host = new TestHost("ERROR");
	}

	@After
	public void stopHost() throws Exception {
		host.stop();
	}
}
