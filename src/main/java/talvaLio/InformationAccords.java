/*
 * Holds two parallel arrays, a probability and a position per slot, where a negative position
 * means the slot carries no information.
 */
package talvaLio;

public class InformationAccords {
	public float proba_accords[];
	public int position_accords[];
	
	public InformationAccords(float proba_accords[],int position_accords[]){
		this.proba_accords = proba_accords;
		this.position_accords = position_accords;		
	}
	
	public InformationAccords(){}
	
	/**
	 * Copies both arrays, sized by the probability array, so the copy can be shifted without
	 * touching this one.
	 */
	public InformationAccords copie(){
		float prob[] = new float[proba_accords.length];
		int pos[] = new int[proba_accords.length];
		
		for(int i=0;i<proba_accords.length;i++){
			prob[i] = proba_accords[i];
			pos[i] = position_accords[i];
		}
		
		return new InformationAccords(prob,pos);
	}
	
	/**
	 * Moves each set position back by decalage; one falling below zero becomes -1, e.g. 3 shifted
	 * by 5 gives -1, and slots already negative are left alone.
	 */
	public void decale(int decalage){
		for(int i=0;i<position_accords.length;i++){
			if(position_accords[i] >= 0){ 
				position_accords[i] = position_accords[i] - decalage;
				if(position_accords[i] < 0) position_accords[i] = -1;
			}
		}
	}
	public boolean containsInformation(){
		if(position_accords == null) return false;
    	for(int i=0;i<position_accords.length;i++){
    		if(containsInformation(i)) return true;
    	}	
    	return false;
    }
	
	public boolean containsInformation(int indice){
		if(position_accords == null) return false;
        return (position_accords[indice] >= 0);
	}
	
	public static boolean containsFeaturesInformation(InformationAccords accords){
		if(accords == null) return false;
		return accords.containsInformation();
	}
	
	
}
