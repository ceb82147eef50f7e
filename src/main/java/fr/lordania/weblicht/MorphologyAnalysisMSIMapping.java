/*
 * Converts in both directions between a morphology analysis and an MSI code string.
 */
package fr.lordania.weblicht;

import eu.clarin.weblicht.wlfxb.tc.api.MorphologyAnalysis;

public interface MorphologyAnalysisMSIMapping {

	String morphologyAnalysis2MSI(MorphologyAnalysis ma);

	MorphologyAnalysis msi2MorphologyAnalysis(String msi);
}
