package cz.dorvezo.data.nrewrite;

import cz.dorvezo.ali.XML;

/**
 * A set of number rewriting rules, as the engine gives them (Instance.NumberRewriting
 * .getRewriterRules); null rules mean a set without rules.
 */
public class NRewriting {

	/**
	 * May be null, which means a set without rules.
	 */
	private final XML mRules;

	public NRewriting(XML rules) {
		mRules = rules;
	}
}
