package com.hg.framework;

/**
 * A games catalogue that {@link MoreGamesManager} creates by class name, with a public
 * (String moduleIdentifier, HashMap settings) constructor.
 */
public interface MoreGamesBackend {
	void init();

	void dispose();

	void displayMoreGames();
}
