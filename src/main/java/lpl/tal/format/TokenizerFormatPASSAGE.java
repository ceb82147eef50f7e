package lpl.tal.format;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lpl.util.vector.IntVector;

/**
 * Cette classe segmente en jetons une chaine de caractères pour le format PASSAGE. 
 *
 */
public class TokenizerFormatPASSAGE {
//*** ATTRIBUTS ********************************************************************************

  /** Forme à analyser */
  public String form = null;
 
  /** Liste des jetons trouvés */
  public Vector list_of_tokens = null;
  
  /** Liste des positions de départ des jetons trouvés*/
  public IntVector list_of_starting_positions = null;
  
  
//*** EXPRESSIONS REGULIERES *******************************************************************

  // Un jeton est soit une suite de lettres et de chiffres, soit un symbole isolé
  private static String regex_number = new String ("([0-9])");
  private static String regex_letter = new String ("([a-z]|[A-Z]|[\u00c0-\u00d6]|[\u00d8-\u00dd]|[\u00e0-\u00f6]|[\u00f8-\u00ff])");
  private static String regex_symbol = new String ("[^ a-zA-Z\u00c0-\u00d6\u00d8-\u00dd\u00e0-\u00f6\u00f8-\u00ff0-9]");
  private static String regex_group = new String ("("+regex_letter+"|"+regex_number+")+");
  /**
   * The run of letters and digits is tried first, so "ab" gives one token, not two.
   */
  private static String regex = new String (regex_group+"|"+regex_symbol);
  private static Pattern pattern = Pattern.compile(regex);
  private Matcher matcher = null;

  /** Constructeur de la classe. */
   public TokenizerFormatPASSAGE () {}  
  
  //** CONSTRUCTEUR **
  
  /** Constructeur de la classe.
     * @param form : forme à fractionner en jetons. */
  public TokenizerFormatPASSAGE (String form) {
    this.form = form;
    // The no-argument constructor leaves matcher null, so split() needs a form given here or
    // through split(String) first.
    matcher = pattern.matcher(form);
  }
  
  //** ACCESSEURS **

  /** Fractionne la chaine de caractères en jetons.
     * @param form : forme à fractionner en jetons. */
  public void split (String form) {
    this.form = form;
    matcher = pattern.matcher(form);
    this.split();
  }

  /** Fractionne la chaine de caractères en jetons. */
  public void split () {
    int index=0;
    // Both lists are rebuilt on each call, so the results of an earlier split are lost.
    this.list_of_tokens = new Vector();
    this.list_of_starting_positions = new IntVector();
    // find(index) restarts the search at index. Characters skipped between matches, such as
    // spaces, give no token. For "ab, c" the tokens are "ab" 0-2, "," 2-3 and "c" 4-5.
    while (matcher.find(index)) {
      this.list_of_tokens.add(matcher.group());
      this.list_of_starting_positions.add(matcher.start());
      // No alternative matches an empty string, so index always grows and the loop ends.
      index = matcher.start()+matcher.group().length();
    }
  }

  /** Donne le jeton trouvé à la position donnée.
     * @param position La position du jeton dans la liste.
     * @return Le jeton. */
  public String getToken (int position) {
    return (String) this.list_of_tokens.get(position);
  }

  /** Donne la position de début du jeton trouvé à la position donnée.
     * @param position La position du jeton dans la liste.
     * @return La position de début du jeton dans la forme. */
  public int getTokenStartingPosition (int position) {
    return this.list_of_starting_positions.get(position);
  }


  /** Donne la position qui suit la fin du jeton trouvé à la position donnée.
     * @param position La position du jeton dans la liste.
     * @return La position de fin (exclue) du jeton dans la forme. */
  public int getTokenEndingPosition (int position) {
    return this.list_of_starting_positions.get(position) + ((String) this.list_of_tokens.get(position)).length();
  }

  /** Donne le nombre de jetons trouvés.
     * @return Le nombre de jetons trouvé à la suite du fractionnement de la chaine de caractères. */
  public int getListSize () {
    return this.list_of_tokens.size();
  }

  public static void main (String [] argv) {
    TokenizerFormatPASSAGE tokenizer = null;
    tokenizer = new TokenizerFormatPASSAGE ("S\u00e0lu T1111'\"X27 01        %\u0080");
    tokenizer.split();
    for (int i=0; i<tokenizer.list_of_tokens.size(); i++) {
      System.out.println(i+"\t"+tokenizer.getToken(i)+"\t"+tokenizer.getTokenStartingPosition(i)+"\t"+tokenizer.getTokenEndingPosition(i));
    }
  }
  
}
