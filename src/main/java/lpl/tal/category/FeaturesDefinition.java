package lpl.tal.category;

import java.io.File;
import java.util.Vector;

import lpl.io.file.DefaultPath;
import lpl.xml.XmlData;
import lpl.xml.XmlElement;

public class FeaturesDefinition {
  
  /**
   * ---------------------------------------------------------------------------
   * Constant global variables for definition file parsing
   * ---------------------------------------------------------------------------
   */

  public static final String ELEMENT_FEATURES = "features";
  public static final String ELEMENT_FEATURE = "feature";
  public static final String ELEMENT_VALUE = "value";
  public static final String ELEMENT_CATEGORIES = "features_position";
  public static final String ELEMENT_POSITION = "position";
  public static final String ELEMENT_CATEGORY = "category";
  public static final String ELEMENT_REGEX = "regex";

  public static final String ATTRIBUTE_ID = "id";
  public static final String ATTRIBUTE_ENCODING = "encoding";
  public static final String ATTRIBUTE_INDEX = "index";
  
  // Special values for features
  public static final int NO_FEATURE = -2;
  /**
   * Markers are negative so they never clash with value indices, and both fit in the byte arrays
   * of Features.
   */
  public static final int DEFAULT_FEATURE = -1;

  public static final int VALUE_NOT_ALLOWED = -1;

  public static final int CATEGORY_NOT_FOUND = -1;


  /**
   * Both lists are static and rebuilt by every readFeaturesDefinition call, so one loaded
   * definition serves all instances and all static methods. Those methods throw
   * NullPointerException until a file has been read. The position of a feature in list_of_features
   * is the index i used by Features, FeaturesObs and every features_position array.
   */
  private static Vector<CategoryDescription> list_of_categories = null;
  private static Vector<FeatureDescription> list_of_features = null;

  /**
   * ---------------------------------------------------------------------------
   * Inner class for Features Definition
   * ---------------------------------------------------------------------------
   */

  public class FeatureDescription {
    public String id;

    public String[] id_name_values;
    public char[] id_encoding_values;

    public FeatureDescription(String id, int nbr_values) {
      this.id = id;

      id_name_values = new String[nbr_values];
      id_encoding_values = new char[nbr_values];
    }

    public void setValue(int value_index, String name_value,
        String encoding_value) {
      id_name_values[value_index] = name_value;
      // Only the first character of the encoding attribute is kept; an empty encoding throws
      // StringIndexOutOfBoundsException.
      id_encoding_values[value_index] = encoding_value.charAt(0);
    }


    public String getId() {
      return id;
    }


    public String getNameValue(int value_index) {
      return id_name_values[value_index];
    }


    public char getEncodingValue(int value_index) {
      return id_encoding_values[value_index];
    }


    /**
     * Returns the index of the first value whose encoding equals the character, so with duplicate
     * encodings the later values are never found. Returns VALUE_NOT_ALLOWED (-1) when none
     * matches.
     */
    public int computeValueIndex(char representation_character) {
      int i = VALUE_NOT_ALLOWED;

      for (int j = 0; j < id_encoding_values.length; j++) {
        if (id_encoding_values[j] == representation_character) {
          return j;
        }
      }
      return i;
    }


    public String toString() {
      String str = new String();

      str += "Feature description :\t";
      str += "id = " + id + "\n";

      for (int i = 0; i < id_name_values.length; i++) {
        str +=
            i + "\t" + "name = " + id_name_values[i] + "\t" + "encoding = "
                + id_encoding_values[i] + "\n";
      }

      return str;
    }
  }

  /**
   * ---------------------------------------------------------------------------
   * Inner class for Categories (Inflection Classes) Description
   * 
   * Given:
   * <LI> an inflection class (ID);
   * <LI> a regular expression to match it;
   * <LI> a list of Features (IDs) that are relevant for it;
   * <LI> a list of Positions (which indicate, for the previous Features, where
   * to find the right values: given as an index in the class string, or as a
   * default value if there isn't an associated position),
   * it builds the position of every defined feature for this category.
   * 
   * All the features that are defined in the general definition file (whose
   * descriptions are in list_of_features) but that are not relevant for the
   * given category get the position NO_FEATURE.
   * 
   */
  public class CategoryDescription {

    public String id;
    public String id_regex;
    /**
     * Position (or default value) of each defined feature for this category.
     */
    public FeaturePosition[] features_position;

    
    public Vector tmp_features_id;

    public Vector tmp_features_position;

    public CategoryDescription(String category_id, String category_id_regex) {
      this.id = category_id;
      this.id_regex = category_id_regex;
    }


    public String getIDRegex() {
      return id_regex;
    }


    public String getID() {
      return id;
    }


    public FeaturePosition[] getFeaturesPosition() {
      return features_position;
    }


    public void setFeaturesPosition(Vector tmp_features_id,
        Vector tmp_features_position) {
      this.tmp_features_id = tmp_features_id;
      this.tmp_features_position = tmp_features_position;
    }

    /**
     * computeFeaturesPosition: Give the correct array of FeaturesPosition given
     * the arrays (Vector) of features ID and the corresponding positions.
     */
    public void computeFeaturesPosition() {
      String feat_id;
      FeaturePosition pos;
      FeatureDescription feat;

      // Sized from list_of_features, so this must run only after every feature element has been
      // read; readFeaturesDefinition calls it at the end for that reason.
      features_position = new FeaturePosition[list_of_features.size()];

      // A feature the category does not list ends up as NO_FEATURE. If it is listed twice, the
      // first entry wins, and listed ids that are not defined features are ignored.
      for (int i = 0; i < features_position.length; i++) {

        feat = list_of_features.get(i);
        pos = null;

        // Aim: look for position corresponding to feature i in tmp_features_id
        for (int j = 0; j < tmp_features_id.size(); j++) {
          feat_id = (String) tmp_features_id.get(j);
          if (feat_id.equals(feat.getId())) {
            pos = (FeaturePosition) tmp_features_position.get(j);
            break;
          }
        }

        if (pos == null) {
          features_position[i] = new FeaturePosition(NO_FEATURE, null);
        } else {
          features_position[i] = pos;
        }
      }
      // The temporary vectors are dropped once resolved, so this can run only once per category; a
      // second call throws NullPointerException.
      tmp_features_id = null;
      tmp_features_position = null;
    }


    public String toString() {
      String str = new String();

      str += "Category description :\t";
      str += "id = " + id + "\t";
      str += "id_regex = " + id_regex + "\n";

      str += "-----------------------------------\n";
      for (int i = 0; i < features_position.length; i++) {
        FeatureDescription feat_desc;

        feat_desc = list_of_features.get(i);
        str += "Feature : " + feat_desc.getId() + "\n";
        str += features_position[i].toString() + "\n";
      }
      return str;
    }
  }

  /**
   * ---------------------------------------------------------------------------
   * Inner class for Feature's Position
   * ---------------------------------------------------------------------------
   */

  public class FeaturePosition {

    public int index_value;
    public char encoding_value;


    public FeaturePosition(int index_value, String encoding_value) {
      this.index_value = index_value;
      // The encoding is kept only for DEFAULT_FEATURE. For a real index or NO_FEATURE it stays the
      // char default of zero, and the argument may be null.
      if (index_value == DEFAULT_FEATURE) {
        this.encoding_value = encoding_value.charAt(0);
      }
    }


    public int getIndexValue() {
      return index_value;
    }


    public char getEncodingValue() {
      return encoding_value;
    }


    public String toString() {
      String str = new String();

      str += "Feature position :\t";

      if (index_value == NO_FEATURE) {
        str += "No feature";

      } else if (index_value == DEFAULT_FEATURE) {
        str += "Default feature = " + encoding_value;

      } else {
        str += "Position index = " + index_value;
      }
      return str;
    }
  }

  /**
   * ***************************************************************************
   * Methods to Compute (one or Array of) Features (or Features Position)
   * values given an Inflection Class string
   * ***************************************************************************
   */

  public static FeaturePosition[] computeFeaturesPosition(
      String inflection_class) {

    FeaturePosition[] features_labels;
    int category_index;

    category_index = CATEGORY_NOT_FOUND;
    features_labels = null;

    // Categories are tried in file order and the first whose regex matches the whole string wins,
    // since String.matches anchors at both ends. Returns null, after a warning, when none matches.
    for (int i = 0; i < list_of_categories.size(); i++) {
      if (inflection_class.matches(list_of_categories.get(i).getIDRegex())) {
        category_index = i;
        features_labels =
            list_of_categories.get(category_index).getFeaturesPosition();

        break;
      }
    }
    if (category_index == CATEGORY_NOT_FOUND) {
      System.err.println("WARNING : No match for category "
          + "\"" + inflection_class + "\" in method "
          + "computeFeatures" + " of class " + FeaturesDefinition.class.getSimpleName());
    }
    return features_labels;
  }

  /**
   * computeFeatures() - method
   * 
   * Return a Features object corresponding to the specified class of inflection.
   */
  public static Features computeFeatures(String inflection_class) {

    FeaturePosition[] features_labels;

    byte[] features_value;
    int nbr_features;

    int value_index;
    int category_index;

    char encoding_value;

    nbr_features = 10;
    category_index = -1;

    features_labels = null;
    for (int i = 0; i < list_of_categories.size(); i++) {
      if (inflection_class.matches(list_of_categories.get(i).getIDRegex())) {
        category_index = i;
        features_labels =
            list_of_categories.get(category_index).getFeaturesPosition();

        break;
      }
    }

    if (category_index == CATEGORY_NOT_FOUND) {
      System.err.println("WARNING : No match for category "
          + "\"" + inflection_class + "\" in method "
          + "computeFeatures" + " of class " + FeaturesDefinition.class.getSimpleName());
    }

    if (features_labels == null) {
      return new Features(null);
    }
    features_value = new byte[list_of_features.size()];

    for (int i = 0; i < features_labels.length; i++) {

      if (features_labels[i].getIndexValue() == NO_FEATURE) {
        features_value[i] = NO_FEATURE;
      } else {
        if (features_labels[i].getIndexValue() == DEFAULT_FEATURE) {
          encoding_value = features_labels[i].getEncodingValue();
        } else {
          // Position indices are zero-based character offsets; a class shorter than the index
          // throws StringIndexOutOfBoundsException.
          encoding_value =
              inflection_class.charAt(features_labels[i].getIndexValue());
        }
        // Worked example: if a feature's encodings are m, f, n and its position index is 2, the
        // class "Ncfs--" gives charAt(2) = 'f' and value index 1. A character outside the
        // encodings yields DEFAULT_FEATURE rather than an error.
        value_index =
            list_of_features.get(i).computeValueIndex(encoding_value);

        if (value_index == VALUE_NOT_ALLOWED) {
          features_value[i] = DEFAULT_FEATURE;
        } else {
          // Value indices are stored as bytes, so a feature needs at most 128 values to keep them
          // non-negative and apart from the -1 and -2 markers.
          features_value[i] = (byte) (value_index);
        }
      }
    }

    return new Features(features_value);
  }

  /**
   * computePertinentFeaturesFromID() - method
   * 
   * Return an array of boolean with:
   * <LI> TRUE if the corresponding features are pertinent for the given ID of
   * Inflection Class;
   * <LI> FALSE otherwise.
   * 
   * The array is NULL if there is no pertinent feature for the ID.
   */
  public static boolean[] computePertinentFeaturesFromID(String id_features) {
    FeaturePosition[] features_labels;

    int category_index;
    boolean[] features_is_pertinent;
    boolean is_feature_pertinent;

    category_index = CATEGORY_NOT_FOUND;
    features_labels = null;

    for (int i = 0; i < list_of_categories.size(); i++) {
      // Looks the category up by exact id, not by regex as the inflection-class methods do.
      if (id_features.equals(list_of_categories.get(i).getID())) {
        category_index = i;
        features_labels =
            list_of_categories.get(category_index).getFeaturesPosition();

        break;
      }
    }

    if (category_index == CATEGORY_NOT_FOUND) {
      System.err.println("WARNING : No match for id_features "
          + "\"" + id_features + "\" in method "
          + "computeFeatures" + " of class " + FeaturesDefinition.class.getSimpleName());
    }

    if (features_labels == null) {
      return null;
    }
    features_is_pertinent = new boolean[list_of_features.size()];

    is_feature_pertinent = false;
    for (int i = 0; i < features_labels.length; i++) {
      if (features_labels[i].getIndexValue() == NO_FEATURE) {
        features_is_pertinent[i] = false;
      } else {
        features_is_pertinent[i] = true;
        is_feature_pertinent = true;
      }
    }

    if (!is_feature_pertinent) {
      features_is_pertinent = null;
    }
    return features_is_pertinent;
  }

  /**
   * computeDefaultFeaturesFromID() - method
   * 
   * Return an array of boolean with:
   * <LI> TRUE if the corresponding features are by default for the given ID of
   * Inflection Class;
   * <LI> FALSE otherwise.
   * 
   * The array is NULL if there is no pertinent feature for the ID.
   */
  public static boolean[] computeDefaultFeaturesFromID(String id_features) {
    FeaturePosition[] features_labels;

    int category_index;
    boolean[] features_is_default;
    boolean is_feature_default;

    category_index = CATEGORY_NOT_FOUND;
    features_labels = null;

    for (int i = 0; i < list_of_categories.size(); i++) {
      if (id_features.equals(list_of_categories.get(i).getID())) {
        category_index = i;
        features_labels =
            list_of_categories.get(category_index).getFeaturesPosition();

        break;
      }
    }

    if (category_index == CATEGORY_NOT_FOUND) {
      System.err.println("WARNING : No match for id_features "
          + "\"" + id_features + "\" in method "
          + "computeFeatures" + " of class " + FeaturesDefinition.class.getSimpleName());
    }

    if (features_labels == null) {
      return null;
    }
    features_is_default = new boolean[list_of_features.size()];

    is_feature_default = false;
    // An array is returned whenever any feature is pertinent, even if none of them is default. The
    // result is null only when all features are NO_FEATURE or the id is unknown.
    for (int i = 0; i < features_labels.length; i++) {
      if (features_labels[i].getIndexValue() == NO_FEATURE) {
        features_is_default[i] = false;

      } else {
        is_feature_default = true;

        if (features_labels[i].getIndexValue() == DEFAULT_FEATURE) {
          features_is_default[i] = true;
        }
      }
    }

    if (!is_feature_default) {
      features_is_default = null;
    }
    return features_is_default;
  }

  /**
   * getFeaturesNames() - method
   * 
   * Return a string with all the names for the features in the given Feature
   * object.
   */
  public static String getFeaturesNames(Features features) {
    String str;
    str = new String();
    FeatureDescription feature;
    String feature_name;

    for (int i = 0; i < list_of_features.size(); i++) {
      feature = list_of_features.get(i);
      feature_name = getFeatureName(feature.getId(), features);
      // "Undefined" and "Unspecified" mark NO_FEATURE and DEFAULT_FEATURE and are left out. A
      // value whose own name is one of these words is left out too.
      if (feature_name.equals("Undefined") || feature_name.equals("Unspecified")) {
        continue;
      } else {
        str += feature_name + ", ";
      }
    }
    // Drops the trailing separator, so "masculine, singular, " becomes "masculine, singular".
    if (str.length() != 0) {
      str = str.substring(0, str.length() - 2);
    }

    return str;
  }

  /**
   * getFeatureName - method
   * 
   * Return the name for the given feature
   */
  public static String getFeatureName(String id_feature, Features features) {
    String feature_name;

    feature_name = null;

    for (int i = 0; i < list_of_features.size(); i++) {
      if (list_of_features.get(i).getId().equals(
          id_feature)) {
        if (features.getValue(i) == NO_FEATURE) {
          feature_name = "Undefined";
        } else if (features.getValue(i) == DEFAULT_FEATURE) {
          feature_name = "Unspecified";
        } else {
          feature_name =
              list_of_features.get(i).getNameValue(features
                  .getValue(i));
        }
        break;
      }
    }
    // An unknown feature id returns a warning text in place of a name, never null.
    if (feature_name == null) {
      return "WARNING : Feature id " + "\"" + id_feature + "\" is not defined";
    }
    return feature_name;
  }

  public static String getFeatureId(int i) {
    return list_of_features.get(i).getId();
  }

  public static int getNbrFeatures() {
    return list_of_features.size();
  }

  /**
   * ***************************************************************************
   * Methods to Compute (one or Array of) Features (or Features Position)
   * values given an Inflection Class string
   * 
   * ***************************************************************************
   */

  /**
   * computeFeaturesObs() - method
   * 
   * Return a FeaturesObs object corresponding to the specified class of inflection.
   * The method returns NULL if the class matches no category or if all its
   * features are NO_FEATURE.
   */
  public static FeaturesObs computeFeaturesObs(String inflection_class) {

    FeaturePosition[] features_labels;

    FeatureObs[] features_obs;
    float[] obs_probas;
    int nbr_features;

    char encoding_value;
    int value_index;
    int category_index;

    nbr_features = 10;
    category_index = -1;

    features_labels = null;
    for (int i = 0; i < list_of_categories.size(); i++) {
      if (inflection_class.matches(list_of_categories.get(i).getIDRegex())) {
        category_index = i;
        features_labels =
            list_of_categories.get(category_index).getFeaturesPosition();

        break;
      }
    }

    if (category_index == CATEGORY_NOT_FOUND) {
      System.err.println("WARNING : No match for category "
          + "\"" + inflection_class + "\" in method "
          + "computeFeatures" + " of class " + FeaturesDefinition.class.getSimpleName());
    }

    // Null when no category matches or every feature is NO_FEATURE, so callers never receive an
    // observation set with no entry.
    if (features_labels == null || !containsInformation(features_labels)) {
      return null;
    }
    features_obs = new FeatureObs[list_of_features.size()];

    for (int i = 0; i < features_labels.length; i++) {

      if (features_labels[i].getIndexValue() == NO_FEATURE) {
        features_obs[i] = null;

      } else {
        if (features_labels[i].getIndexValue() == DEFAULT_FEATURE) {
          encoding_value = features_labels[i].getEncodingValue();
        } else {
          encoding_value =
              inflection_class.charAt(features_labels[i].getIndexValue());
        }

        // One-hot when the character is an allowed value. Otherwise every value gets the same
        // probability, for example 1/3 each for three values.
        obs_probas =
            new float[list_of_features.get(i).id_encoding_values.length];

        value_index =
            list_of_features.get(i).computeValueIndex(encoding_value);

        if (value_index == VALUE_NOT_ALLOWED) {

          for (int j = 0; j < obs_probas.length; j++) {
            obs_probas[j] = 1.0f
                / (obs_probas.length);
          }

        } else {
          for (int j = 0; j < obs_probas.length; j++) {
            if (value_index == j) {
              obs_probas[j] = 1.0f;
            }
          }
        }
        features_obs[i] = new FeatureObs(obs_probas);
      }
    }
    return new FeaturesObs(features_obs);
  }

  public static boolean containsInformation(FeaturePosition[] features_labels) {

    for (int i = 0; i < features_labels.length; i++) {

      if (features_labels[i].getIndexValue() != NO_FEATURE) {
        return true;
      }
    }
    return false;
  }

  /**
   * Lists the probability of each value per feature, skipping features without an observation.
   */
  public String toString(FeaturesObs features_obs) {

    String str;
    str = new String() + "FeaturesObs : ";

    if (features_obs == null || features_obs.array == null) {
      str += "No information";
    } else {

      for (int i = 0; i < features_obs.array.length; i++) {
        if (features_obs.array[i] == null) {
          continue;
        }
        str = str + "\n";

        str = str + list_of_features.get(i).getId() + " : ";

        for (int j = 0; j < list_of_features.get(i).id_encoding_values.length; j++) {
          str =
              str + "\tp(" + list_of_features.get(i).id_encoding_values[j]
                  + ") = ";

          str = str + features_obs.array[i].probas[j];

        }
      }
    }
    return str;
  }

  /**
   * Prints the encoding character of each feature that has a real value; NO_FEATURE and
   * DEFAULT_FEATURE entries are skipped.
   */
  public String toString(Features features) {

    String str;
    str = new String() + "Features : ";

    if (features == null || features.values == null) {
      str += "\t";
      str += "No information";
    } else {

      for (int i = 0; i < features.values.length; i++) {
        if (features.values[i] == NO_FEATURE || features.values[i] == DEFAULT_FEATURE) {
          continue;
        }
        str = str + "\t";

        str = str + list_of_features.get(i).getId() + " = ";

        str = str + list_of_features.get(i).getEncodingValue(features.values[i]);

        str += ";";
      }
    }
    return str;
  }

  /**
   * ***************************************************************************
   * Method: READ features definition file
   * ***************************************************************************
   */

  private boolean verbose = false;


  public FeaturesDefinition(boolean verbose) {
    this.verbose = verbose;
  }


  /**
   * Parses the XML definition and replaces the shared static lists. Expects the features element,
   * holding each feature and its value elements, to close before the features_position element and
   * its categories are read.
   */
  public void readFeaturesDefinition(
      File definition_directory, String definition_file) {

    XmlData xml_data;

    XmlElement e;

    boolean is_feature;
    boolean is_categories;

    int i;

    // Load xml file given by definition_file
    xml_data = new XmlData();
    xml_data.loadXmlFile(definition_directory, definition_file);

    // Initialize global boolean variables
    is_feature = true;
    is_categories = false;

    xml_data.initializeTreeTraversal();

    // Initialize global containers: list_of_categories,list_of_features
    list_of_categories = new Vector<CategoryDescription>();
    list_of_features = new Vector<FeatureDescription>();

    // Initialize intermediate variables
    Vector<String> list_of_values_names = null;
    Vector<String> list_of_values_encoding = null;
    String feature_id = null;

    String category_id = null;
    String category_id_regex = null;
    String position_index = null;
    String position_encoding = null;
    Vector<FeaturePosition> tmp_features_position = null;
    Vector<String> tmp_features_id = null;

    FeatureDescription feature;

    while (xml_data.traverse()) {
      e = xml_data.getCurrentElement();

      // Node states 1 and 2 open an element, state 0 closes it
      if (xml_data.getCurrentNodeState() == 1
          || xml_data.getCurrentNodeState() == 2) {
        if (xml_data.getElementName(e).equals(ELEMENT_FEATURE)) {
          // is_feature stays true until the features element closes. After that, feature and value
          // elements are read as category positions instead of definitions.
          if (is_feature) {
            feature_id = xml_data.getAttributeValue(e, ATTRIBUTE_ID);

            list_of_values_names = new Vector<String>();
            list_of_values_encoding = new Vector<String>();

          } else if (is_categories) {
            feature_id = xml_data.getAttributeValue(e, ATTRIBUTE_ID);

            // Reset for each feature so that an index or default encoding from the previous
            // feature does not carry over.
            position_index = null;
            position_encoding = null;
          }
        } else if (xml_data.getElementName(e).equals(ELEMENT_VALUE)) {
          if (is_feature) {
            list_of_values_names.add(xml_data.getAttributeValue(e,
                ATTRIBUTE_ID));
            list_of_values_encoding.add(xml_data.getAttributeValue(e,
                ATTRIBUTE_ENCODING));

          } else if (is_categories) {
            position_encoding = xml_data.getAttributeValue(e,
                ATTRIBUTE_ENCODING);
          }
        } else if (xml_data.getElementName(e).equals(ELEMENT_POSITION)) {

          position_index = xml_data.getAttributeValue(e, ATTRIBUTE_INDEX);

        } else if (xml_data.getElementName(e).equals(ELEMENT_CATEGORIES)) {
          is_categories = true;
        } else if (xml_data.getElementName(e).equals(ELEMENT_CATEGORY)) {
          category_id = xml_data.getAttributeValue(e, ATTRIBUTE_ID);
          category_id_regex = new String();

          tmp_features_position = new Vector<FeaturePosition>();
          tmp_features_id = new Vector<String>();
        } else if (xml_data.getElementName(e).equals(ELEMENT_REGEX)) {

          // Several regex elements of one category are joined as alternatives: "Nc.*" and "Np.*"
          // become "Nc.*|Np.*". Because matching covers the whole string, each alternative must
          // match the entire class on its own.
          if (category_id_regex.length() == 0) {
            category_id_regex = xml_data.getAttributeValue(e, ATTRIBUTE_ID);
          } else {
            category_id_regex +=
                ("|" + xml_data.getAttributeValue(e, ATTRIBUTE_ID));
          }
        }
      }
      else if (xml_data.getCurrentNodeState() == 0) {
        if (xml_data.getElementName(e).equals(ELEMENT_FEATURES)) {
          is_feature = false;
        } else if (xml_data.getElementName(e).equals(ELEMENT_FEATURE)) {
          if (is_feature) {

            feature = new FeatureDescription(feature_id,
                list_of_values_names.size()
                );

            for (i = 0; i < list_of_values_names.size(); i++) {
              feature.setValue(i, list_of_values_names.get(i),
                  list_of_values_encoding.get(i));
            }
            list_of_features.add(feature);

            if (verbose) {
              System.out.println(feature.toString());
            }
          } else if (is_categories) {

            tmp_features_id.add(feature_id);

            // Without a position element the feature takes the default encoding from its value
            // element. A feature with neither leaves the encoding null, and the FeaturePosition
            // constructor then throws NullPointerException.
            if (position_index == null) {
              tmp_features_position.add(new FeaturePosition(
                  DEFAULT_FEATURE, position_encoding));
            } else {
              // The index attribute must be a decimal integer; otherwise NumberFormatException
              // ends the read.
              tmp_features_position.add(new FeaturePosition(
                  new Integer(position_index).intValue(), null));
            }
          }
        } else if (xml_data.getElementName(e).equals(ELEMENT_CATEGORY)) {

          CategoryDescription category;

          category =
              new CategoryDescription(category_id, category_id_regex
                  );
          category.setFeaturesPosition(tmp_features_id,
              tmp_features_position);

          // Categories keep file order, which decides which regex is tried first.
          list_of_categories.add(category);
        }
      }
    }

    // Now that all the features are known, resolve the positions of each category
    CategoryDescription category = null;
    for (i = 0; i < list_of_categories.size(); i++) {
      category = list_of_categories.get(i);
      category.computeFeaturesPosition();
    }

    return;
  }


  /**
   * Demonstration: loads a definition file from the GRACE resource directory and prints gender,
   * number and person for a sample class.
   */
  public static void main(String argv[]) {

    FeaturesDefinition fdef;
    String category_regex;
    String id_values;
    String id_feature;
    String representation;
    FeaturesObs f_obs;

    DefaultPath p = new DefaultPath();
    File definition_directory = new File(DefaultPath.RESSOURCE, "GRACE");
    String definition_file;

    fdef = new FeaturesDefinition(false);

    definition_file = "features_definition_v_1_0_SR.xml";
    fdef.readFeaturesDefinition(definition_directory, definition_file);

    for (int i = 0; i < list_of_categories.size(); i++) {
    }

    category_regex = "Ncfs--";
    id_values = "person";
    f_obs = null;

    representation = "Ncfs--";

    representation = "Pp1-sn-";

    Features features;

    features = computeFeatures(representation);
    System.out.println("representation : " + representation);
    id_values = "gender";
    id_feature = getFeatureName(id_values, features);
    System.out.println(id_values + " : " + "" + id_feature);
    id_values = "number";
    id_feature = getFeatureName(id_values, features);
    System.out.println(id_values + " : " + "" + id_feature);
    id_values = "person";
    id_feature = getFeatureName(id_values, features);
    System.out.println(id_values + " : " + "" + id_feature);
  }


  // !!! on suppose que le tableau de caractères est suffisamment grand pour
  // !!! contenir toutes les valeurs des Features correspondant à
  // !!! indice_inflection_class
  public static String replaceFeatures(
      String inflection_class, Features features_obs) {

    char[] tabCarInflectionClass = inflection_class.toCharArray();

    // Without feature values the class is returned unchanged.
    if (features_obs != null && features_obs.values != null) {

      char valeur_feature;

      // Tableau ci-dessous contenant les positions et les valeurs par défaut de
      // chaque feature
      FeaturePosition[] tabPosFeature;

      int positionFeature;
      positionFeature = -1;

      // Récupération des positions et valeurs par défaut des features, à
      // sauvegarder dans tabPosFeature
      tabPosFeature = computeFeaturesPosition(inflection_class);
      if (tabPosFeature == null) {
        return new String(tabCarInflectionClass);
      }

      // pour tous les features, modifier les caractères d'origine par le
      // caractère correspondant à la valeur du feature

      for (int i = 0; i < features_obs.values.length; i++) {

        if (features_obs.values[i] == NO_FEATURE) {
          continue;
        }
        if (features_obs.values[i] != DEFAULT_FEATURE) {
          valeur_feature =
                list_of_features.get(i).getEncodingValue(
                    features_obs.values[i]);
        } else {
          // A DEFAULT_FEATURE value is written as '-'.
          valeur_feature = '-';
        }
        // Positions come from the category matched by inflection_class itself; without one the
        // class is returned unchanged above.
        positionFeature = tabPosFeature[i].getIndexValue();

        // Default-valued features have no character to overwrite.
        if (positionFeature != DEFAULT_FEATURE && positionFeature != NO_FEATURE) {
          tabCarInflectionClass[positionFeature] = valeur_feature;
        }
      }
    }
    return new String(tabCarInflectionClass);

  }


  /**
   * replaceFeatures(String inflection_class, FeaturesObs features_obs) - method
   * 
   * Replace the class of inflection with a new one obtained by replacing the features
   * in the FeaturesObs object (when defined) with the last value whose probability
   * exceeds 1/sqrt(number of values).
   * 
   * If no value exceeds this threshold, the character is left unchanged.
   */
  public static String replaceFeatures(String inflection_class,
      FeaturesObs features_obs) {
    // Always overwrites; completeFeatures only fills characters that are not allowed values.
    return replaceFeatures(inflection_class, features_obs, true);
  }

  public static String completeFeatures(String infClass, FeaturesObs featObs) {
    return replaceFeatures(infClass, featObs, false);
  }

  public static String replaceFeatures(String inflection_class,
      FeaturesObs features_obs, boolean write_always) {

    char[] tabCarInflectionClass = inflection_class.toCharArray();
    char valeur_feature;

    if (features_obs == null || features_obs.array == null) {
      // nothing to replace
    } else {

      // Tableau ci-dessous contenant les positions et les valeurs par défaut de
      // chaque feature
      FeaturePosition[] tabPosFeature;

      int positionFeature;
      positionFeature = -1;

      // Seuil de chaque feature
      float produit_scalaire_binaire;
      int feature_value;

      // Récupération des positions et valeurs par défaut des features, à
      // sauvegarder dans tabPosFeature
      tabPosFeature = computeFeaturesPosition(inflection_class);
      if (tabPosFeature == null) {
        return new String(tabCarInflectionClass);
      }

      // pour tous les features, modifier les caractères d'origine par le
      // caractère correspondant à la valeur seuil

      for (int i = 0; i < features_obs.array.length; i++) {

        positionFeature = tabPosFeature[i].getIndexValue();

        // Default-valued features have no character in the class string, so there is nothing to
        // overwrite.
        if (positionFeature == NO_FEATURE
            || positionFeature == DEFAULT_FEATURE || features_obs.array[i] == null) {
          continue;
        }
        feature_value =
            list_of_features.get(i).computeValueIndex(
                tabCarInflectionClass[positionFeature]);

        // In completion mode a character that is already an allowed encoding is kept; only
        // characters outside the value set are rewritten.
        if (!write_always && (feature_value != VALUE_NOT_ALLOWED)) {
          continue;
        }
        // A value replaces the character only if its probability strictly exceeds 1/sqrt(n) for n
        // values; with 4 values the bar is 0.5. A uniform observation of 1/n never passes for n
        // above 1 (1/3 < 0.577), so an ambiguous feature leaves its character as it was.
        produit_scalaire_binaire =
            1.0f / (float) Math.sqrt(features_obs.array[i].probas.length);

        feature_value = VALUE_NOT_ALLOWED;
        // If several values pass the threshold, the last one in definition order wins.
        for (int j = 0; j < features_obs.array[i].probas.length; j++) {
          if (features_obs.array[i].probas[j] > produit_scalaire_binaire) {
            feature_value = j;
          }
        }
        if (feature_value == VALUE_NOT_ALLOWED) {
          valeur_feature = '-';
        } else {
          valeur_feature =
              list_of_features.get(i).getEncodingValue(
                  feature_value);
          tabCarInflectionClass[positionFeature] = valeur_feature;
        }
      }
    }
    return new String(tabCarInflectionClass);
  }
}
