/*
 * Computes log-likelihood statistics, chi-square risks, Fisher-based risks and binomial interval
 * bounds for token count vectors, usually comparing two corpora index by index. Every method is
 * static and the class has no fields, so calls share no state and need no order. The two-corpus
 * risk methods first total each side, count the tokens present in either side to get the degrees
 * of freedom, then pass twice the accumulated log terms to Fonction.risqueChi2. The Fisher methods
 * build one distribution per token through Binomiale and merge all of them into a single ascending
 * list of cumulative values. The interval methods bisect on lnf.
 */
package statistiques;

import divers.Tri;

import java.util.Vector;

/** classe statistiques pour multinomiale (stat,risque,pvaleur*/
public class Multinomiale {
    /**Retourne le LogLikelihood ratio de la multinomiale
        probs est la distribution de probabilite dont la somme est 1.
        counts est le nombre d'occurrences observees de chaque "token" */
    public static double MLRatio(double[] probs,int[] counts){
        // sorties accumulates counts[i]*ln(probs[i]/observed frequency). Example: probs {0.5,0.5}
        // and counts {3,1} give 3*ln(0.5/0.75)+1*ln(0.5/0.25) = -1.2164+0.6931 = -0.5233, so the
        // method returns 1.0465.
        double sorties=0;
        int nbrOccurrencesTotal=0;
        for(int i=0;i<counts.length;i++) nbrOccurrencesTotal+=counts[i];
        for(int i=0;i<counts.length;i++){
            // Zero counts are skipped because their term is 0 and ln(0) would be -infinity. The
            // float cast makes the division real, so the frequency carries float precision. A zero
            // probs[i] with a nonzero count gives -infinity.
            if(counts[i]!=0)sorties+=counts[i]*(Math.log(probs[i])-Math.log((float)counts[i]/nbrOccurrencesTotal));
        }
        // The negation makes the result twice the total times the divergence of the observed
        // frequencies from probs, which is never negative when probs sums to 1.
        return -2.*sorties;
    }

    /**Calcule du rapport de vraisemblance maximum pour multinomiale
        - counts est le nombre d'occurrences de chaque token dans le dataset */
    public static double MLLambdaMax(int[] counts){
        // Returns 2*sum n_i*ln(n_i/N), which is at most 0. Example: counts {3,1} give
        // 2*(3*ln0.75+ln0.25) = 2*(-0.8630-1.3863) = -4.4987.
        double sorties=0;
        int nbrOccurrencesTotal=0;
        for(int i=0;i<counts.length;i++) nbrOccurrencesTotal+=counts[i];
        for(int i=0;i<counts.length;i++){
            if(counts[i]!=0)sorties+=counts[i]*Math.log((float)counts[i]/nbrOccurrencesTotal);
        }
        return 2.*sorties;
    }

    /**Ratio de vraisemblance maximum pour la multinomiale sur
        les occurrences cumulées de counts et counts2 */
    public static double MLLambdaMax(int[] counts,int[] counts2){
        double sorties=0;
        int nbrOccurrencesTotal=0;
        // counts and counts2 are added index by index over the length of counts, so counts2 must
        // be at least that long and any extra entries are ignored.
        for(int i=0;i<counts.length;i++) nbrOccurrencesTotal+=counts[i]+counts2[i];
        for(int i=0;i<counts.length;i++){
            if(counts[i]+counts2[i]!=0)
                sorties+=(counts[i]+counts2[i])*Math.log((float)(counts[i]+counts2[i])/nbrOccurrencesTotal);
        }
        return 2.*sorties;
    }

    /**Retourne le nombre total d'occurrences pour une distribution */
    public static int getNbrOccurrencesTotal(int[] counts){
        int nbrOccurrencesTotal=0;
        for(int i=0;i<counts.length;i++) nbrOccurrencesTotal+=counts[i];
        return nbrOccurrencesTotal;
    }

    /* utiliser la méthode ML dans comprendre chaque token doit être considére comme une multinomiale
    afin de relativiser l’occurrence d’un mot avec l’ensemble des occurrences des autres tokens */

    /** - counts1, counts2 : correspond au nombre d'occurrences de chaque token dans les deux jeux textuels */
    public static double[] vaFishers(int[] counts1,int[] counts2){
        int n1=getNbrOccurrencesTotal(counts1);
        int n2=getNbrOccurrencesTotal(counts2);
        double[] vaValues=new double[counts1.length];

        for(int i=0;i<counts1.length;i++){
            // A token absent from both sides gets the -1 sentinel instead of a Fisher value, and
            // TFisherMixte and TFisherMixte1 skip that sentinel.
            if(counts1[i]+counts2[i]!=0)vaValues[i]=Binomiale.vaFisher(n1,counts1[i],n2,counts2[i]);
            else vaValues[i]=-1.;
         }
        return vaValues;
    }

    /** alpha: fourni par l'utilisateur
        pvalues: 1-tailed resultats  pour chaque token du test exacte de fisher p-valuers  */
    public static double TFisherMixte(int[] counts1,int[] counts2,double[] pvalues,double alpha){
        int n1=getNbrOccurrencesTotal(counts1);
        int n2=getNbrOccurrencesTotal(counts2);
        double risque=0.;
        for(int i=0;i<pvalues.length;i++){
           if(pvalues[i]!=-1){
               // The test is two-sided on one-tailed p-values. With alpha 0.05, tokens at 0.01 or
               // 0.99 count and 0.5 does not. A flagged token adds all of its occurrences from
               // both sides.
               if(pvalues[i]>1-alpha/2 || pvalues[i]<alpha/2)risque+=counts1[i]+counts2[i];
           }
        }
        // Gives the share of all occurrences that belong to flagged tokens. When both sides are
        // empty this is 0.0/0, which is NaN.
        return risque/(n1+n2);
    }

    public static boolean[] TFisherMixte1(int[] counts1,int[] counts2,double[] pvalues,double alpha){
        int n1=getNbrOccurrencesTotal(counts1);
        int n2=getNbrOccurrencesTotal(counts2);
        boolean risque[]=new boolean[pvalues.length];
        for(int i=0;i<pvalues.length;i++){
           if(pvalues[i]!=-1){
               // Applies the same two-tailed test as TFisherMixte but marks each token. Sentinel
               // entries keep the default false.
               if(pvalues[i]>1-alpha/2 || pvalues[i]<alpha/2)risque[i]=true;
           }
        }
        return risque;
    }

    public static double TFRCDFold(int[] counts1,int[] counts2,double alpha){
        int n1=getNbrOccurrencesTotal(counts1);
        int n2=getNbrOccurrencesTotal(counts2);

        // pdf[i] and cdf[i] stay null for tokens absent from both sides, and the later loops check
        // that null to skip them.
        double[][] pdf=new double[counts1.length][];
        double[][] cdf=new double[counts1.length][];
        double risque=1.;
        int indicepdf;
        int idxM=-1;
        double risqueM=-1.;
        int tailleTotaleDistributionCumulative=0;
        // minProba starts at 1 so that any normalized cdf value can lower it. It ends as the
        // smallest cdf value at an observed index across the tokens.
        double minProba=1.;

        Vector listeProbaRisque=new Vector();

        for(int i=0;i<counts1.length;i++){
            if(counts1[i]+counts2[i]!=0){
                pdf[i]=Binomiale.pdfFisher(n1,counts1[i],n2,counts2[i]);
                cdf[i]=OutilsStat.pdftocdf(pdf[i]);
                tailleTotaleDistributionCumulative+=cdf[i].length;
                indicepdf=Binomiale.indicepdfobsFisher(n1,counts1[i],n2,counts2[i]);
                if(cdf[i][indicepdf]<minProba)minProba=cdf[i][indicepdf];
            }
        }
        double[] proba=new double[tailleTotaleDistributionCumulative];
        int[] idxProba=new int[tailleTotaleDistributionCumulative];
        int[] itProba=new int[tailleTotaleDistributionCumulative];
        int[] nProba=new int[tailleTotaleDistributionCumulative];


        int it=0;
        for(int i=0;i<counts1.length;i++){
            if(cdf[i]!=null){
                // Each cdf entry is flattened with its token, its position j and nProba =
                // total+j-maxN. Example: counts 2 and 3 with n2=10 give maxN=5, so nProba=j. With
                // n2=2 they give maxN=2, so nProba=3+j.
                int maxN=Math.min(n2,counts1[i]+counts2[i]);
                for(int j=0;j<cdf[i].length;j++){
                    proba[it]=cdf[i][j];
                    idxProba[it]=i;
                    itProba[it]=j;
                    nProba[it]=counts1[i]+counts2[i]+j-maxN;
                    it++;
                }
            }
        }
        // The returned indices are read below as positions into proba in increasing order of
        // value, and probaPerdf is indexed by that sorted rank i.
        int[] idxProbaTri=Tri.triCroissant(0,it-1,proba);


        double pvalueProche=0;//on commence par la plus petite p-valeur

        double[] cdfj=new double[pdf.length];
        // cdfj[j] holds the mass of token j's pdf that is still unpassed, starting at 1.
        for(int j=0;j<cdfj.length;j++)cdfj[j]=1.;
        double[] sommePdfx2=new double[pdf.length];
        double[] probaPerdf=new double[tailleTotaleDistributionCumulative];
        int[] idxNTokens=new int[counts1.length];
        int idxEtendu=0,idxEtendu2=0;
        double totalRisque=0;
        for(int i=0;i<it;i++){
            // The token's slot records the nProba of its latest sorted entry. The running sum over
            // slots in token order sets horsLimites and stops as soon as it reaches n1.
            idxNTokens[idxProba[idxProbaTri[i]]]=nProba[idxProbaTri[i]];
            //est ce que dépasse une taille sur les n
            int nTotal=0;
            boolean horsLimites=false;
            for(int j=0;j<idxNTokens.length;j++){
                nTotal+=idxNTokens[j];
                if(nTotal>=n1){
                    horsLimites=true;
                    break;
                }
            }
            //fin de la vérification de la taille
            if(proba[idxProbaTri[i]]==pvalueProche){
                //on est dans la même idx
                if(horsLimites)probaPerdf[i]=0;
                else probaPerdf[i]=pdf[idxProba[idxProbaTri[i]]][itProba[idxProbaTri[i]]];
                sommePdfx2[idxProba[idxProbaTri[i]]]+=pdf[idxProba[idxProbaTri[i]]][itProba[idxProbaTri[i]]];
                for(int j=0;j<pdf.length;j++){
                   // This product includes the entry's own token, unlike TFRCDF.
                   probaPerdf[i]*=cdfj[j];
                }
                totalRisque+=probaPerdf[i];

            }
            else{
                // When the level changes, the mass held for the previous level is subtracted from
                // every cdfj before the new entry is weighted.
                pvalueProche=proba[idxProbaTri[i]];
                for(int j=0;j<pdf.length;j++){
                  cdfj[j]=cdfj[j]-sommePdfx2[j];
                  sommePdfx2[j]=0;
                }
                if(horsLimites)probaPerdf[i]=0;
                else probaPerdf[i]=pdf[idxProba[idxProbaTri[i]]][itProba[idxProbaTri[i]]];
                sommePdfx2[idxProba[idxProbaTri[i]]]+=pdf[idxProba[idxProbaTri[i]]][itProba[idxProbaTri[i]]];
                for(int j=0;j<pdf.length;j++){
                  probaPerdf[i]*=cdfj[j];
                }
                totalRisque+=probaPerdf[i];
            }
        }

        // A second pass groups runs of equal levels into pairs of level and cumulative share of
        // totalRisque.
        pvalueProche=proba[idxProbaTri[0]];
        double val=0;
        double valCDF=0;

        double[] ltmp=new double[2];

        for(int i=0;i<it;i++){
            if(proba[idxProbaTri[i]]==pvalueProche) val+=probaPerdf[i];
            else{
                valCDF+=val;
                ltmp=new double[2];
                ltmp[0]=pvalueProche;
                ltmp[1]=valCDF/totalRisque;
                listeProbaRisque.add(ltmp);

                // idxM and risqueM are taken from the first group whose level is at least
                // minProba.
                if(minProba<=pvalueProche&& idxM==-1){
                    idxM=listeProbaRisque.size()-1;
                    risqueM=ltmp[1];

                }
                pvalueProche=proba[idxProbaTri[i]];
                val=probaPerdf[i];
            }
        }
        // The last group is flushed after the loop. If no earlier group reached minProba, the
        // method returns the last cumulative share.
        risque=valCDF+val;
        ltmp=new double[2];
        ltmp[0]=pvalueProche;
        ltmp[1]=(valCDF+val)/totalRisque;
        listeProbaRisque.add(ltmp);
        if(idxM==-1){
            idxM=listeProbaRisque.size()-1;risqueM=ltmp[1];
        }
        for(int i=0;i<listeProbaRisque.size();i++){
            ltmp=(double[])listeProbaRisque.get(i);
        }
        return risqueM;
    }

    /**
     * The flattening and sorting work as in TFRCDFold. In the merge pass, however, each entry is
     * weighted by cdfj of every other token, and its own mass is subtracted right away instead of
     * per level.
     */
    public static double TFRCDF(int[] counts1,int[] counts2,double alpha){
        int n1=getNbrOccurrencesTotal(counts1);
        int n2=getNbrOccurrencesTotal(counts2);

        double[][] pdf=new double[counts1.length][];
        double[][] cdf=new double[counts1.length][];
        double risque=-1.;
        int indicepdf;
        int idxM=-1;
        int tailleTotaleDistributionCumulative=0;

        // indicepdfk keeps each token's observed position so the merge pass can spot it.
        int[] indicepdfk=new int[counts1.length];
        for(int i=0;i<counts1.length;i++){
            if(counts1[i]+counts2[i]!=0){
                pdf[i]=Binomiale.pdfFisher(n1,counts1[i],n2,counts2[i]);
                cdf[i]=OutilsStat.pdftocdf(pdf[i]);
                tailleTotaleDistributionCumulative+=cdf[i].length;
                indicepdf=Binomiale.indicepdfobsFisher(n1,counts1[i],n2,counts2[i]);
                indicepdfk[i]=indicepdf;
            }
        }
        double[] proba=new double[tailleTotaleDistributionCumulative];
        int[] idxProba=new int[tailleTotaleDistributionCumulative];
        int[] itProba=new int[tailleTotaleDistributionCumulative];
        int[] nProba=new int[tailleTotaleDistributionCumulative];


        int it=0;
        for(int i=0;i<counts1.length;i++){
            if(cdf[i]!=null){
                int maxN=Math.min(n2,counts1[i]+counts2[i]);
                for(int j=0;j<cdf[i].length;j++){
                    proba[it]=cdf[i][j];
                    idxProba[it]=i;
                    itProba[it]=j;
                    nProba[it]=counts1[i]+counts2[i]+j-maxN;
                    it++;
                }
            }
        }
        int[] idxProbaTri=Tri.triCroissant(0,it-1,proba);


        double[] probaPerdf=new double[it];
        double[] cdfj=new double[counts1.length];
        for(int j=0;j<cdfj.length;j++)cdfj[j]=1.;
        int[] idxNTokens=new int[counts1.length];
        int idxEtendu=0,idxEtendu2=0;
        double totalRisque=0;


        for(int i=0;i<it;i++){
            idxNTokens[idxProba[idxProbaTri[i]]]=nProba[idxProbaTri[i]];
            //est ce que dépasse une taille sur les n
            int nTotal=0;
            boolean horsLimites=false;
            for(int j=0;j<idxNTokens.length;j++){
                nTotal+=idxNTokens[j];
                if(nTotal>=n1){
                    horsLimites=true;
                    break;
                }
            }
            //fin de la vérification de la taille
            if(horsLimites) probaPerdf[i]=0.;
            else probaPerdf[i]=pdf[idxProba[idxProbaTri[i]]][itProba[idxProbaTri[i]]];
            // The entry's own token is excluded here because its remaining mass is reduced just
            // after.
            for(int j=0;j<pdf.length;j++)if(j!=idxProba[idxProbaTri[i]])probaPerdf[i]*=cdfj[j];
            //on initialise cdfj pour le token suivant
            cdfj[idxProba[idxProbaTri[i]]]-=pdf[idxProba[idxProbaTri[i]]][itProba[idxProbaTri[i]]];
            totalRisque+=probaPerdf[i];
            // risque takes the unnormalized running total at the first sorted entry that sits at
            // its token's observed index. It stays -1 only if no entry matches.
            if(risque==-1&&itProba[idxProbaTri[i]]==indicepdfk[idxProba[idxProbaTri[i]]])risque=totalRisque;

        }

        return risque;
    }


    /**
     * This G statistic equals Tstat algebraically and equals the statistic built inside
     * risqueTDunning and risqueTG2, although float rounding can differ.
     */
    public static double TDunning(int[] counts1,int[] counts2){
        double stat=0.;
        int nbrOccurrencesTotal=0,nbrOccurrences1=0,nbrOccurrences2=0;
        for(int i=0;i<counts1.length;i++){
            nbrOccurrencesTotal+=counts1[i]+counts2[i];
            nbrOccurrences1+=counts1[i];
            nbrOccurrences2+=counts2[i];
        }
        for(int i=0;i<counts1.length;i++){
            if(counts1[i]+counts2[i]!=0){
                // Compares the token's frequency on each side with its pooled frequency. A side
                // with a zero count contributes nothing.
                if(counts1[i]!=0)stat+=counts1[i]*(Math.log((float)counts1[i]/nbrOccurrences1)-Math.log((float)(counts1[i]+counts2[i])/nbrOccurrencesTotal));
                if(counts2[i]!=0)stat+=counts2[i]*(Math.log((float)counts2[i]/nbrOccurrences2)-Math.log((float)(counts1[i]+counts2[i])/nbrOccurrencesTotal));
            }
        }
        return 2*stat;
    }

    public static double risqueTDunning(int[] counts1,int[] counts2){
        double stat=0.;
        int nbrOccurrencesTotal=0,nbrOccurrences1=0,nbrOccurrences2=0;
        for(int i=0;i<counts1.length;i++){
            nbrOccurrencesTotal+=counts1[i]+counts2[i];
            nbrOccurrences1+=counts1[i];
            nbrOccurrences2+=counts2[i];
        }
        // An empty side returns risk 1 before any logarithm divides by a zero total.
        if(nbrOccurrences1==0 || nbrOccurrences2==0) return 1.;
        double dof=dofDunning(counts1,counts2);
        // A single active token gives dof 0, and no active token gives a negative dof, so both
        // return risk 1.
        if(dof<1) return 1.;
        for(int i=0;i<counts1.length;i++){
            if(counts1[i]+counts2[i]!=0){
                // Written as ln(observed/expected), where the expected value is side total*token
                // total/grand total.
                if(counts1[i]!=0)stat+=counts1[i]*(Math.log((float)counts1[i])-Math.log((float)nbrOccurrences1*(counts1[i]+counts2[i])/nbrOccurrencesTotal));
                if(counts2[i]!=0)stat+=counts2[i]*(Math.log((float)counts2[i])-Math.log((float)nbrOccurrences2*(counts1[i]+counts2[i])/nbrOccurrencesTotal));
            }
        }
        return Fonction.risqueChi2(dof,2*stat);
    }

    public static double risqueTG2(int[] counts1,int[] counts2){
        double stat=0.;
        int nbrOccurrencesTotal=0,nbrOccurrences1=0,nbrOccurrences2=0;
        for(int i=0;i<counts1.length;i++){
            nbrOccurrencesTotal+=counts1[i]+counts2[i];
            nbrOccurrences1+=counts1[i];
            nbrOccurrences2+=counts2[i];
        }
        if(nbrOccurrences1==0 || nbrOccurrences2==0) return 1.;
        // The statistic is the same as in risqueTDunning, and only the degrees of freedom differ.
        double dof=dofG2(counts1,counts2);
        if(dof<1) return 1.;
        for(int i=0;i<counts1.length;i++){
            if(counts1[i]+counts2[i]!=0){
                if(counts1[i]!=0)stat+=counts1[i]*(Math.log((float)counts1[i])-Math.log((float)nbrOccurrences1*(counts1[i]+counts2[i])/nbrOccurrencesTotal));
                if(counts2[i]!=0)stat+=counts2[i]*(Math.log((float)counts2[i])-Math.log((float)nbrOccurrences2*(counts1[i]+counts2[i])/nbrOccurrencesTotal));
            }
        }
        return Fonction.risqueChi2(dof,2*stat);
    }

    public static int dofDunning(int[] counts1,int[] counts2){
        int dof=0;
        for(int i=0;i<counts1.length;i++){
            if(counts1[i]+counts2[i]!=0)dof++;
        }
        // Example: three active tokens give dof 4 here and 2 in dofG2. With no active token this
        // returns -2.
        return 2*(dof-1);
    }

    public static int dofG2(int[] counts1,int[] counts2){
        int dof=0;
        for(int i=0;i<counts1.length;i++){
            if(counts1[i]+counts2[i]!=0)dof++;
        }
        return dof-1;
    }

    public static double Tstat(int[] counts1,int[] counts2){
        // Expanding the three terms gives 2*[sum c1*ln(c1/N1)+sum c2*ln(c2/N2)-sum T*ln(T/N)],
        // which is the TDunning statistic.
        return MLLambdaMax(counts1)+MLLambdaMax(counts2)-MLLambdaMax(counts1,counts2);
    }

    public static double lnf(int n,int k,double p){
        // This is the binomial log-likelihood without the coefficient. It returns 0 at p 0 or 1 to
        // avoid ln(0), even when k does not fit that p.
        if(p==0 || p==1) return 0;
        else return k*Math.log(p)+(n-k)*Math.log(1.-p);
    }

    public static double MLEstimateSpecial(int n,int k){
        // For k==n the estimate is the midpoint of 1 and the left bound with z=1. For k==0 it is
        // half the right bound. Example: n=k=0 goes to the first branch, where the left bound
        // returns 0, so the result is 0.5.
        if(k==n)return (1.+confidenceLevelLeft(n,k,1.,0.000001))/2.;
        else if(k==0)  return confidenceLevelRight(n,k,1.,0.000001)/2.;
        else return (double)k/(double)n;
    }

    public static double ACEstimate(int n,int k,double z){
        // Example: n=10, k=0 and z=2 give (0+2)/(10+4) = 0.1429.
        return (k+z*z/2)/(n+z*z);
    }

    /**
     * Bisects on [k/n,1] for the p at which the log-likelihood is z*z/2 below its maximum at k/n.
     * The loop has no iteration limit and ends only within epsilon.
     */
    public static double confidenceLevelRight(int n,int k,double z,double epsilon){
        if(k==n) return 1;
        double lncstLeft=z*z/2;
        double pl=(double)k/n;
        double pr=1;
        double cstRight=lncstLeft-lnf(n,k,pl);
        double p=(pr-pl)/2+pl;
        double lnfp=lnf(n,k,p);
        while(Math.abs(-lnfp-cstRight)>epsilon){
            // On this side -lnf grows with p, so a value above target moves the right end down.
            if(-lnfp>cstRight) pr=p;
            else if(-lnfp<cstRight) pl=p;
            p=(pr-pl)/2+pl;
            lnfp=lnf(n,k,p);

        }
        return p;
    }

    /**
     * Works as the mirror of confidenceLevelRight on [0,k/n]. Here -lnf falls as p grows, so the
     * comparisons are reversed.
     */
    public static double confidenceLevelLeft(int n,int k,double z,double epsilon){
        if(k==0) return 0;
        double lncstLeft=z*z/2;
        double pl=0;
        double pr=(double)k/n;
        double cstLeft=lncstLeft-lnf(n,k,pr);
        double p=(pr-pl)/2+pl;
        double lnfp=lnf(n,k,p);
        while(Math.abs(-lnfp-cstLeft)>epsilon){
            if(-lnfp<cstLeft) pr=p;
            else if(-lnfp>cstLeft) pl=p;
            p=(pr-pl)/2+pl;
            lnfp=lnf(n,k,p);
        }
        return p;
    }
}
