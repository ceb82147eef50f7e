package fr.lordania.parse;

import fr.lordania.io.Reader;

import java.util.List;

/* **************************  READER OF TREES (GENERATOR-LIKE CLASS)  ************************** */

public interface ParseTreeReader extends Reader
{
    /**
     * Next trees.
     * @return the next parse trees
     */
    List<ParseNode> nextTrees();
}
