package lpl.util.tree;

import lpl.xml.XmlData;

/**
 * Arbre syntaxique a dessiner en TeX : un document XmlData de noeuds "node",
 * chacun portant son etiquette dans l'attribut "label" (voir FormatSYNT.selectTreeTeX).
 */
public class TreeTeX extends XmlData
{
}
