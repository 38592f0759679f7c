/*
 * Checks on their own, without a server, how CommandProcessor.split breaks up command lines and
 * how SimpleArgParser reads options.
 */
package se.nortalin.cmd_server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The command line and option parsing rules the server rests on. */
class ParsingTest {

	@Test
	void splitKeepsEscapedAndQuotedSpacesAndRejectsUnclosedInput() {
		CommandProcessor processor= new CommandProcessor();
		// A backslash escapes a space, so "a\ b" stays one word.
		assertEquals(List.of("a b", "c"), processor.split("a\\ b c"));
		assertEquals(List.of("x", "one two", "three four"), processor.split("x 'one two' \"three four\""));
		assertEquals(List.of("a", "b"), processor.split("a   b"));
		// An unclosed quote or a trailing backslash makes split return null instead of a partial
		// list.
		assertNull(processor.split("a 'b"));
		assertNull(processor.split("a b\\"));
	}

	@Test
	void argParserReadsOptionsAndWords() {
		SimpleArgParser parser= new SimpleArgParser();
		parser.parse(new String[] {"-port", "8080", "word"});
		assertEquals(8080, parser.getIntOpt("port", 1));
		// Words that are not option values end up in argsList.
		assertEquals(List.of("word"), parser.argsList);
	}

	@Test
	void argParserGivesDefaultForBadOrMissingValue() {
		SimpleArgParser notNumber= new SimpleArgParser();
		notNumber.parse(new String[] {"-port", "x"});
		// A value that is not a number, or a missing value, falls back to the given default of 1.
		assertEquals(1, notNumber.getIntOpt("port", 1));
		SimpleArgParser noValue= new SimpleArgParser();
		noValue.parse(new String[] {"-port"});
		assertEquals(1, noValue.getIntOpt("port", 1));
	}
}
