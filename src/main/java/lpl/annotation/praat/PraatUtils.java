/*
 * Snaps the interval boundaries of one Praat tier onto the nearest boundaries of a reference tier,
 * and also checks, searches, filters and time-shifts interval tiers. Both alignment methods take
 * the reference boundaries from extractIntervalBoundaries and walk that array with
 * computeClosestIndex. They carry the last index found forward, so each search starts where the
 * previous one ended, which relies on the target intervals being in time order. Each returns a
 * two-element array with the aligned tier at index 0 and an error or report tier at index 1. main
 * reads tiers from TextGrid files, aligns one onto another and writes both result tiers into a new
 * TextGrid.
 */
package lpl.annotation.praat;

import java.io.File;

import lpl.io.file.DefaultPath;

public class PraatUtils {

/**
 * Reads a token tier and a phrasing tier from the same folder, aligns the phrasing intervals onto
 * the token boundaries with alignIntervals, and writes the aligned tier and the report tier
 * together as an ooTextFile TextGrid.
 */
public static void main(String[] args) {
		
		DefaultPath path;
		path = new DefaultPath();
		
		File in_folder;
		
		String antrs_file;
		String antrs_ip_file;
		
		PraatTextGrid annotation;
		PraatIntervalTier antrs_tier;
		PraatIntervalTier antrs_ip_tier;
		
		String tier_name;
		
		// CM PROJECT 05
		
		in_folder = new File ("C://Documents and Settings//user//Bureau//CIDLIGHT//dil_AB_CM_C2");
		
		antrs_file = "CM_syntax.TextGrid";
		antrs_ip_file = "CM_pros_phr_IN1-10-09.TextGrid";

		tier_name = new String ("token");
		
		// IN MON FILE_NAMES AL CAS RECOR SE APELLA NôÈ FICAR UN White dins lo nom del tier
		
		annotation = null;
		// The result of readTier is cast to PraatIntervalTier, so a tier of any other runtime type
		// throws ClassCastException here.
		antrs_tier = (PraatIntervalTier)PraatTextGrid.readTier (in_folder, antrs_file, tier_name);
		
		tier_name = new String ("ip_irina");
		
		annotation = null;
		antrs_ip_tier = (PraatIntervalTier)PraatTextGrid.readTier (in_folder, antrs_ip_file, tier_name);

		PraatIntervalTier[] align_results = null;
		// alignIntervals never reads its filter argument, so passing null here has no effect on
		// the result.
		align_results = PraatUtils.alignIntervals (antrs_tier, null, antrs_ip_tier, new String ("ip_align"), new String ("ip_align_error"));
		
		String out_file_name = "CM_pros_phr_IN1_10-09_align.TextGrid";
		
		PraatTextGrid out_text_grid = new PraatTextGrid ();
		
		// Index 0 holds the aligned tier and index 1 the report tier, so the output TextGrid lists
		// them in that order.
		out_text_grid.addItem (align_results[0]);
		out_text_grid.addItem (align_results[1]);
		
		out_text_grid.write(in_folder, out_file_name, "ooTextFile");
		
		// Terminates the JVM with status 0 as soon as the first output file has been written.
		System.exit (0);
		
		antrs_ip_file = "AB_Pphrasing-ap-TA1.TextGrid";
		
		tier_name = new String ("at_phrasing-ap");
		
		annotation = null;
		align_results = PraatUtils.alignIntervals (antrs_tier, null, (PraatIntervalTier)PraatTextGrid.readTier (in_folder, antrs_ip_file, tier_name), new String ("at_phrasing-ap-align"), new String ("at_phrasing-ap-align-error"));
		
		out_file_name = "AB_Pphrasing-ap-align-TA1.TextGrid";
		
		out_text_grid = new PraatTextGrid ();
		
		out_text_grid.addItem (align_results[0]);
		out_text_grid.addItem (align_results[1]);
		
		out_text_grid.write(in_folder, out_file_name, "ooTextFile");
		
		antrs_file = "AB_syntax.TextGrid";
		
		tier_name = new String ("S-token");
		
		annotation = null;
		antrs_tier = (PraatIntervalTier)PraatTextGrid.readTier (in_folder, antrs_file, tier_name);
		
		antrs_ip_file = "AB_Pphrasing-ipep-TA1.TextGrid";
		
		tier_name = new String ("at_phrasing-ipep");
		
		annotation = null;
		antrs_ip_tier = (PraatIntervalTier)PraatTextGrid.readTier (in_folder, antrs_ip_file, tier_name);
		
		align_results = PraatUtils.alignIntervals (antrs_tier, null, antrs_ip_tier, new String ("at_phrasing-ipep-align"), new String ("at_phrasing-ipep-align-error"));
		
		out_file_name = "AB_Pphrasing-ipep-align-filter-TA1.TextGrid";
		
		out_text_grid = new PraatTextGrid ();
		
		out_text_grid.addItem (align_results[0]);
		out_text_grid.addItem (align_results[1]);
		
		out_text_grid.write(in_folder, out_file_name, "ooTextFile");
		
		antrs_ip_file = "AB_Pphrasing-ap-TA1.TextGrid";
		
		tier_name = new String ("at_phrasing-ap");
		
		annotation = null;
		align_results = PraatUtils.alignIntervals (antrs_tier, null, (PraatIntervalTier)PraatTextGrid.readTier (in_folder, antrs_ip_file, tier_name), new String ("at_phrasing-ap-align"), new String ("at_phrasing-ap-align-error"));
		
		out_file_name = "AB_Pphrasing-ap-align-filter-TA1.TextGrid";
		
		out_text_grid = new PraatTextGrid ();
		
		out_text_grid.addItem (align_results[0]);
		out_text_grid.addItem (align_results[1]);
		
		out_text_grid.write(in_folder, out_file_name, "ooTextFile");
	}

	/**
	 * For each target interval, a boundary that falls inside a filter interval labelled "no" keeps
	 * its own time, and any other boundary is snapped to the closest reference boundary. A single
	 * search index serves both ends and carries over between target intervals. Intervals whose
	 * snapped start is not before their snapped end go to the error tier, labelled "ERROR" at
	 * their original times; all others go to the aligned tier with their own label.
	 */
	public static PraatIntervalTier[] align (PraatIntervalTier source_tier, PraatIntervalTier filter_tier, PraatIntervalTier target_tier, String align_tier_name, String error_tier_name) {

		double[] source_boundaries;
		
		PraatIntervalTier results_tier;
		PraatIntervalTier results_tier_2;
		
		PraatIntervalTier[] output_tiers;
		
		String source_label;
				
		double source_xmin;
		double source_xmax;
		
		double results_xmin;
		double results_xmax;
		
		String target_label;
		
		String results_interval_label;
		
		int source_tier_xmin_index;
		int source_tier_xmax_index;
		
		int source_tier_size;

		int target_tier_index;
		
		PraatInterval target_interval;
		PraatInterval results_interval;
		
		boolean filter_xmin;
		boolean filter_xmax;		
		
		// INITIALIZATION
		
		source_tier_xmin_index = 0;
		source_tier_xmax_index = 0;
		
		source_tier_size = 0;
		
		source_xmin = -1.0;
		source_xmax = -1.0;
		
		source_label = null;
		
		results_xmin = -1.0;
		results_xmax = -1.0;
		
		results_interval = null;
		
		target_interval = null;
		
		output_tiers = new PraatIntervalTier[2];
		
		results_tier_2 = null;

		// CREATION OF THE ALIGNMENT TIER
		
		results_tier = new PraatIntervalTier (align_tier_name);
		
		output_tiers[0] = results_tier;
		
		// CREATION OF THE ERROR TIER
		
		results_tier_2 = new PraatIntervalTier (error_tier_name);
	
		output_tiers[1] = results_tier_2;
		
		// ALIGN
		
		source_xmin = -1.0;
		source_xmax = -1.0;
		
		// computeClosestIndex stops at the first rise in distance, so this array must be ascending
		// for the snapping to find the nearest boundary.
		source_boundaries = source_tier.extractIntervalBoundaries ();
		
		filter_xmin = false;
		filter_xmax = false;
		
		source_tier_xmin_index = 0;
		
		for (target_tier_index = 0; target_tier_index < target_tier.intervals.size (); target_tier_index++)
		{
			target_interval = target_tier.intervals.get (target_tier_index);
			
			source_xmin = target_interval.xmin;
			source_xmax = target_interval.xmax;
			
			target_label = target_interval.text;
			
			results_interval_label = new String ();
			
			// XMIN ALIGNMENT
			
			if (isFiltered (filter_tier, source_xmin) == true)	// FILTERED
			{
				results_xmin = source_xmin;
				filter_xmin = true;
			}
			else
			{
				// Example: with boundaries [0.0, 0.5, 1.2, 2.0], start 0 and a seek time of 1.1,
				// the distances are 1.1, 0.6, 0.1 and 0.9, so the scan stops at index 3 and
				// returns 2, giving 1.2.
				source_tier_xmin_index = PraatUtils.computeClosestIndex(source_boundaries, source_tier_xmin_index, source_boundaries.length, source_xmin);
				
				results_xmin = source_boundaries[source_tier_xmin_index];
				filter_xmin = false;
			}
			
			// The label records the start and end boundary indexes as "start-end" and appears only
			// in the discard warning.
			results_interval_label += (source_tier_xmin_index + "-");
			
			// XMAX ALIGNMENT
			
			if (isFiltered (filter_tier, source_xmax) == true)	// FILTERED
			{
				results_xmax = source_xmax;
				filter_xmax = true;
			}
			else
			{
				// The end search starts from the index found for the start, so an unfiltered end
				// cannot snap to an earlier boundary than an unfiltered start. When the start was
				// filtered, the index still comes from the previous interval.
				source_tier_xmin_index = PraatUtils.computeClosestIndex(source_boundaries, source_tier_xmin_index, source_boundaries.length, source_xmax);
				
				results_xmax = source_boundaries[source_tier_xmin_index];
				filter_xmax = false;
			}
			
			results_interval_label += source_tier_xmin_index;
			
			// CREATION OF THE INTERVALS
			
			if (results_xmin >= results_xmax)
			{
				System.err.println("Filtering: " + filter_xmin + "\t" + filter_xmax);
				System.err.println("Warning : " + target_label + "\t" + target_tier_index + "\t" + results_interval_label + "\t" + source_xmin + "\t" + source_xmax + "\t" + results_xmin + "\t" + results_xmax +  " has been discarded");
				
				results_interval = new PraatInterval (target_interval.xmin, target_interval.xmax, "ERROR");
				
				results_tier_2.addInterval(results_interval, true);
			}
			
			else
			{
				results_interval = new PraatInterval (results_xmin, results_xmax, target_label);
			
				results_tier.addInterval(results_interval, true);
			}
		}
			
		return (output_tiers);
	}
	
	/**
	 * Copies, in order, each interval whose label does not match the regular expression.
	 * String.matches needs the whole label to match, so the pattern "_" drops an interval labelled
	 * "_" but keeps "a_b". Intervals with a null label are left out as well.
	 */
	public static PraatIntervalTier removeIntervalsMatching (PraatIntervalTier source_tier, String pattern_to_find, String output_tier_name) {

		PraatIntervalTier output_tier;
		
		PraatInterval source_interval;
		PraatInterval results_interval;
		
		String source_label;

		int source_interval_index;

		// OUTPUT TIER CREATION
		
		output_tier = new PraatIntervalTier (output_tier_name);
		
		// INITIALIZATION
		
		source_label = null;

		source_interval = null;
		results_interval = null;
		
		{
			// FIND NEW BOUNDARIES INDEXES
			
			for (source_interval_index = 0; source_interval_index < source_tier.intervals.size (); source_interval_index++)
			{
				source_interval = source_tier.intervals.get (source_interval_index);
					
				source_label = source_interval.text;
				
				if (source_label != null)
				if	(! source_label.matches(pattern_to_find))
			{
				results_interval = source_interval.copy();
			
				output_tier.addInterval(results_interval, true);
			}
			}
		}
		
		return output_tier;
	}

	/**
	 * A linear scan finds the first interval whose xmin is not before the sought xmin. That
	 * interval is returned only if PraatInterval.equals accepts it; otherwise, or if no such
	 * interval exists, the result is null.
	 */
	public static PraatInterval searchForInterval (PraatIntervalTier search_tier, PraatInterval seeked_interval) {

		int search_interval_index;
		
		PraatInterval found_interval;
		
		// INITIALIZATION  
		
		found_interval = null;
		
		// SEARCH FOR INTERVAL
		
		for (search_interval_index = 0; search_interval_index < search_tier.intervals.size (); search_interval_index++)
		{
			if (search_tier.intervals.get (search_interval_index).xmin < seeked_interval.xmin)
				continue;
			
			break;
		}
		
		if (search_interval_index == search_tier.intervals.size ())
			return (null);
		
		if (search_tier.intervals.get (search_interval_index).equals (seeked_interval) == true)
			found_interval = search_tier.intervals.get (search_interval_index);
		
		return (found_interval);
	}

	
	/**
	 * Returns the first and last indexes of the run of intervals spanning the sought one: first is
	 * the first interval with xmin not before the sought xmin, last the first from there whose
	 * xmax reaches the sought xmax. Example: with [0,1], [1,2], [2,3] and a sought interval
	 * [1,2.5], the result is {1, 2}. Null is returned if either scan runs off the end.
	 */
	public static int[] searchForIntervalIndexes (PraatIntervalTier search_tier, PraatInterval seeked_interval) {

		int search_interval_index;
		int[] interval_indexes;
		
		// SEARCH FOR INTERVAL
		
		for (search_interval_index = 0; search_interval_index < search_tier.intervals.size (); search_interval_index++)
		{
			if (search_tier.intervals.get (search_interval_index).xmin < seeked_interval.xmin)
				continue;
			
			break;
		}
		
		if (search_interval_index == search_tier.intervals.size ())
			return (null);
		
		interval_indexes = new int[2];

		interval_indexes[0] = search_interval_index;
		
		while (search_tier.intervals.get (search_interval_index).xmax < seeked_interval.xmax)
		{
			search_interval_index++;
			
			if (search_interval_index == search_tier.intervals.size ())
				return (null);
		}
		
		interval_indexes[1] = search_interval_index;
	
		return (interval_indexes);
	}

	/**
	 * Returns the first interval whose xmax is not before the time, so a time lying exactly on a
	 * shared boundary yields the earlier interval. A time past the last xmax gives null, and an
	 * empty tier throws at get(0).
	 */
	public static PraatInterval searchForIntervalContaining (PraatIntervalTier search_tier, double seeked_time) {

		int search_interval_index;
		
		// SEARCH FOR INTERVAL
		
		search_interval_index = 0;
		
		while (search_tier.intervals.get (search_interval_index).xmax < seeked_time)
		{
			search_interval_index++;
			
			if (search_interval_index == search_tier.intervals.size ())
				return (null);
		}
	
		return (search_tier.intervals.get (search_interval_index));
	}

	/**
	 * Both ends of every target interval are snapped to reference boundaries. The start search
	 * resumes at the previous interval's end index, and the end search starts at the new start
	 * index, so snapped spans never go backwards. Spans that collapse to zero length stay out of
	 * the aligned tier. Every target interval appears in the report tier at its original times,
	 * with ": Discarded" appended to the label of each dropped one.
	 */
	public static PraatIntervalTier[] alignIntervals (PraatIntervalTier source_tier, PraatIntervalTier filter_tier, PraatIntervalTier target_tier, String align_tier_name, String error_tier_name) {

		double[] source_boundaries;
		
		PraatIntervalTier results_tier;
		PraatIntervalTier results_tier_2;
		
		PraatIntervalTier[] output_tiers;
		
		String source_label;
				
		double source_xmin;
		double source_xmax;
		
		double results_xmin;
		double results_xmax;
		
		String target_label;
		
		String results_interval_label;
		
		int source_tier_xmin_index;
		int source_tier_xmax_index;
		
		int source_tier_size;

		int target_tier_index;
		
		PraatInterval target_interval;
		PraatInterval results_interval;
		
		// INITIALIZATION
		
		source_tier_xmin_index = 0;
		source_tier_xmax_index = 0;
		
		source_tier_size = 0;
		
		source_xmin = -1.0;
		source_xmax = -1.0;
		
		source_label = null;
		
		results_xmin = -1.0;
		results_xmax = -1.0;
		
		results_interval = null;
		
		target_interval = null;
		
		output_tiers = new PraatIntervalTier[2];
		
		results_tier_2 = null;
		
		// CREATION OF THE ALIGNMENT TIER
		
		results_tier = new PraatIntervalTier (align_tier_name);
		
		output_tiers[0] = results_tier;
		
		// CREATION OF THE ERROR TIER
		
		results_tier_2 = new PraatIntervalTier (error_tier_name);
	
		output_tiers[1] = results_tier_2;
		
		// ALIGN
		
		source_xmin = -1.0;
		source_xmax = -1.0;
		
		source_boundaries = source_tier.extractIntervalBoundaries ();
		
		source_tier_xmin_index = 0;
		// The full array length is the search limit, so when the distance never rises the search
		// returns the last boundary.
		source_tier_size = source_boundaries.length;
		
		for (target_tier_index = 0; target_tier_index < target_tier.intervals.size (); target_tier_index++)
		{
			target_interval = target_tier.intervals.get (target_tier_index);
			
			source_xmin = target_interval.xmin;
			source_xmax = target_interval.xmax;
			
			target_label = target_interval.text;
			
			results_interval_label = target_label;
			
			// the search resumes from the previous interval's xmax boundary
			source_tier_xmin_index = PraatUtils.computeClosestIndex(source_boundaries, source_tier_xmax_index, source_tier_size, source_xmin);
			
			results_xmin = source_boundaries[source_tier_xmin_index];
			
			source_tier_xmax_index = PraatUtils.computeClosestIndex(source_boundaries, source_tier_xmin_index, source_tier_size, source_xmax);
			
			results_xmax = source_boundaries[source_tier_xmax_index];
			
			results_interval = new PraatInterval (results_xmin, results_xmax, target_label);
			
			// CREATION OF THE INTERVALS
			
			if (results_xmax == results_xmin)
			{
				System.out.println("Warning : " + target_label + "\t" + target_tier_index + "\t" + source_xmin + "\t" + source_xmax + "\t" + results_xmin + "\t" + results_xmax +  " has been discarded");
				
				results_interval_label += ": Discarded";
			}
			
			else
				results_tier.addInterval(results_interval, true);
			
			// The report interval keeps the target interval's original times, so the report tier
			// holds one interval for each target interval, in the same order.
			results_interval = new PraatInterval (target_interval.xmin, target_interval.xmax, results_interval_label);
				
			results_tier_2.addInterval(results_interval, true);
		}
			
		return (output_tiers);
	}
	
	/**
	 * Rounds to seven decimal places. Math.rint rounds exact halves to the even neighbour.
	 * Example: 0.123456789 becomes 1234567.89, rounds to 1234568 and divides back to 0.1234568.
	 */
	public static double roundDouble (double input_value) {
		
		double output_value;
		
		output_value = Math.rint (input_value * 10000000) / 10000000.0;
		
		return (output_value);
	}

	/**
	 * Each interval's xmin is compared by exact double equality with the previous interval's xmax;
	 * every gap or overlap is printed with its index, and any one makes the result false. A tier
	 * with one interval is valid, and an empty tier throws at get(0).
	 */
	public static boolean checkIntervalBoundaries (PraatIntervalTier source_tier) {

		int i;
		
		// BOOLEAN DECLARATION
		
		boolean boundaries_are_valid;
		
		// BOOLEAN INITIALIZATION
		
		boundaries_are_valid = true;
		
		double xmin;
		double xmax;
		double temp_value;
		
		PraatInterval source_interval;
		
		String label;
		
		// INITIALIZATION
		
		xmin = -1.0;
		xmax = -1.0;
		temp_value = -1.0;
		
		source_interval = null;
		
		label = null;
		
		temp_value = source_tier.intervals.get (0).xmax;
		
		for (i = 1; i < source_tier.intervals.size (); i++)
		{
			source_interval = source_tier.intervals.get (i);
			
			xmin = source_interval.xmin;
			xmax = source_interval.xmax;
			
			label = source_interval.text;
		
			if (temp_value != xmin)
			{
				boundaries_are_valid = false;
				
				System.out.println("Invalid boundaries at "+i+" : "+temp_value+"\t"+xmin+"\t"+label);
			}
			
			temp_value = xmax;
		}
		
		return (boundaries_are_valid);
	}

	/**
	 * Adds the shift to both ends of every interval. A bound of -1.0 disables that side. An
	 * interval whose shifted start is below the minimum or whose shifted end is above the maximum
	 * is dropped whole, not clipped. Example: with a shift of 2.0 and a maximum of 5.0, the
	 * interval [2.5, 3.5] becomes [4.5, 5.5] and is dropped.
	 */
	public static PraatIntervalTier timeShiftAndBoundaries (PraatIntervalTier source_tier, String shifted_tier_name, double time_shift, double min_boundary, double max_boundary) {
		
		PraatInterval source_interval;
		PraatInterval results_interval;
		
		PraatIntervalTier results_tier;
		
		double xmin;
		double xmax;
		
		String label;
		
		int source_interval_index;
		
		// RESULTS TIER
		
		results_tier = new PraatIntervalTier (shifted_tier_name);
		
		// BOUNDARIES
		
		xmin = -1.0;
		xmax = -1.0;
		
		results_interval = null;
		
		// LABEL
		
		label = null;
		
		// SHIFT AND FILTER BOUNDARIES
		
		for (source_interval_index = 0; source_interval_index < source_tier.intervals.size (); source_interval_index++)
		{
			source_interval = source_tier.intervals.get (source_interval_index);
			
			xmin = source_interval.xmin;
			xmax = source_interval.xmax;
			
			label = source_interval.text;
			
			if (min_boundary != -1.0)
				if	((xmin+time_shift) < min_boundary)
					continue;
				
			if (max_boundary != -1.0)
				if	((xmax+time_shift) > max_boundary)
					continue;
				
			results_interval = new PraatInterval (xmin+time_shift, xmax+time_shift, label);
			
			results_tier.addInterval (results_interval, true);
		}
		
		return (results_tier);
	}

	/**
	 * One forward cursor over the reference boundaries advances, for each target xmin and then
	 * xmax, to the first boundary not before that time, or to the last boundary. It then requires
	 * exact equality, warning once per mismatched end. The cursor never moves back, so target
	 * intervals must be in time order, and the result is true only if every end matched.
	 */
	public static boolean isAligned (PraatIntervalTier source_tier, PraatIntervalTier target_tier) {
		
		double[] source_boundaries;

		String label;
		
		double xmin;
		double xmax;
		
		boolean all_are_aligned;
		
		PraatInterval target_interval;
		
		int source_tier_xmin_index;
		int source_tier_xmax_index;
		
		int source_tier_size;

		int target_tier_index;

		// INITIALIZATION
		
		xmin = -1.0;
		xmax = -1.0;
		
		source_boundaries = null;
		
		target_interval = null;
		
		source_tier_xmin_index = 0;
		source_tier_xmax_index = 0;
		
		source_tier_size = 0;

		all_are_aligned = true;
		
		source_boundaries = source_tier.extractIntervalBoundaries ();
		
			source_tier_xmin_index = 0;
			source_tier_xmax_index = 0;
			
			source_tier_size = source_boundaries.length;
		
			for (target_tier_index = 0; target_tier_index < target_tier.intervals.size (); target_tier_index++)
			{
				target_interval = target_tier.intervals.get (target_tier_index);
				
				xmin = target_interval.xmin;
				xmax = target_interval.xmax;
				label = target_interval.text;
				
				// The bound check stops the cursor on the last boundary rather than running past
				// the array when a time lies beyond all the boundaries.
				while (source_boundaries[source_tier_xmin_index] < xmin)
					if (source_tier_xmin_index < (source_tier_size-1))
						source_tier_xmin_index++;
					else
						break;
				
				if (source_boundaries[source_tier_xmin_index] != xmin)
				{
					all_are_aligned = false;
					
					System.out.println("Warning : "+label+"\t"+" at "+target_tier_index+"\t"+" has an xmin "+xmin+"\t"+" not aligned");
				}
					
				while (source_boundaries[source_tier_xmin_index] < xmax)
					if (source_tier_xmin_index < (source_tier_size-1))
						source_tier_xmin_index++;
					else
						break;
				
				if (source_boundaries[source_tier_xmin_index] != xmax)
				{
					all_are_aligned = false;
					
					System.out.println("Warning : "+label+"\t"+" at "+target_tier_index+"\t"+" has an xmax "+xmax+"\t"+" not aligned");
				}
			}
		
		return (all_are_aligned);
	}
	/**
	 * Treats each interval as an (xmin, xmax) point and returns the Euclidean distance between the
	 * two points.
	 */
	public static double computeDistanceIntervals (PraatInterval i1, PraatInterval i2) {
		
		double distance;
		
		distance = PraatUtils.computeDistanceIntervals (i1.xmin, i1.xmax, i2.xmin, i2.xmax);
		
		return (distance);
	}

	public static double computeDistanceIntervals (double xmin, double xmax, PraatInterval i2) {
		
		double distance;
		
		distance = PraatUtils.computeDistanceIntervals (xmin, xmax, i2.xmin, i2.xmax);
		
		return (distance);
	}

	public static double computeDistanceIntervals (double x_min_source, double x_max_source, double x_min_target, double x_max_target) {
		
		double distance;

		distance = 0;
		
		// The float cast keeps only about seven significant digits before the value widens back to
		// double. Example: [0, 1] against [0.3, 1.4] gives sqrt(0.09 + 0.16) = 0.5.
		distance = (float) Math.sqrt(Math.pow(x_min_target-x_min_source, 2) + Math.pow(x_max_target-x_max_source, 2));
		
		return (distance);
	}

	/**
	 * Walks forward from start_index and returns i-1 at the first index whose distance strictly
	 * exceeds the one before. Equal distances keep the scan going, so a tie picks the later
	 * boundary. If the distance never rises, or start_index is not below end_index, the result is
	 * end_index-1. A sought value lying before the start boundary returns start_index: with [0,
	 * 0.5, 1.2, 2.0], start 2 and a seek time of 0.4, the distances are 0.8 and then 1.6, so 2 is
	 * returned.
	 */
	public static int computeClosestIndex (double[] source_boundaries, int start_index, int end_index, double seeked_value) {
		
		int i;
		int closest_index;
		
		double seeked_xmax;
		double last_seeked_xmax;

		double distance;
		double last_distance;
		
		seeked_xmax = -1.0;
		last_seeked_xmax = -1.0;
		
		distance = -1.0;
		last_distance = -1.0;
		
		closest_index = -1;
		
		// stops at the first index after which the distance grows again
		for (i = start_index; i < end_index; i++)
		{
			seeked_xmax = source_boundaries[i];
			
			distance = Math.abs (seeked_xmax - seeked_value);
			
			// Distances are never negative, so -1.0 marks the first step, where there is no
			// earlier distance to compare with.
			if (last_distance != -1.0)
			{
				if	(distance > last_distance)
				{
					closest_index = i-1;
					
					return (closest_index);
				}
			}
			last_distance = distance;
		}
		
		closest_index = end_index-1;
		
		return (closest_index);
	}

	/**
	 * With no filter tier, nothing is filtered. Otherwise the first interval containing the time,
	 * ends included, decides: the time is filtered only if that interval is labelled "no". At a
	 * shared boundary the earlier interval therefore wins, and a time outside every interval is
	 * not filtered.
	 */
	public static boolean isFiltered (PraatIntervalTier filter_tier, double time_value) {
		
		double xmin;
		double xmax;
		
		int index;
		
		PraatInterval interval;
		
		String label;
		
		if (filter_tier == null)
			return (false);
		
		xmin = -1.0;
		xmax = -1.0;
		
		interval = null;
		
		label = null;
		
		for (index = 0; index < filter_tier.intervals.size (); index++)
		{
			interval = filter_tier.intervals.get (index);
			
			xmin = interval.xmin;
			xmax = interval.xmax;
			
			label = interval.text;
			
			if (time_value >= xmin && time_value <= xmax)
			{
				// Calling equals on the label throws NullPointerException if the containing
				// interval has a null label.
				if (label.equals ("no"))
					return (true);
				else
					return (false);
			}
		}
		
		return (false);
	}
}
