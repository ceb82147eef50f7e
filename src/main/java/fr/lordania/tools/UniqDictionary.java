/*
 * Declares one lookup that returns the dictionary's kept counterpart of a given entry.
 */
package fr.lordania.tools;

public interface UniqDictionary<U> {

    U uniq(U entry);

}
