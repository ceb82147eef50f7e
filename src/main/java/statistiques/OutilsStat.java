package statistiques;

/** classe statistique */
public class OutilsStat {
    /** Calcule d'une cdf à partir d'une pdf, normalisée par sa dernière valeur */
    public static double[] pdftocdf(double[] pdf){
        double[] cdf=new double[pdf.length];
        cdf[0]=pdf[0];
        for(int i=1;i<pdf.length;i++) cdf[i]=cdf[i-1]+pdf[i];
        // Dividing by the running total makes the last entry exactly 1 even when pdf does not sum
        // to 1.
        for(int i=0;i<pdf.length;i++) cdf[i]=cdf[i]/cdf[pdf.length-1];
        return cdf;
    }

    public static double[] pdftocdf2(double[] pdf){
        double[] cdf=new double[pdf.length];
        // Each entry counts half of its own mass: {0.2,0.8} gives {0.1,0.6}, with no
        // normalisation.
        cdf[0]=pdf[0]/2;
        for(int i=1;i<pdf.length;i++) cdf[i]=cdf[i-1]+pdf[i-1]/2+pdf[i]/2;
        return cdf;
    }
}
