/*
 * Builds pub/sub channels for every subject and grade pair, where a null subject or grade id
 * stands for all ids from StaticDataProvider. Both id lists are loaded lazily once into static
 * fields and then reused. Later changes to the static data do not reach them.
 */
package com.selrotix.model;

import com.selrotix.comet.model.pubsub.Channel;
import com.selrotix.comet.model.pubsub.PubSubObject;
import com.selrotix.config.StaticDataProvider;
import com.selrotix.helpers.ZLog;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SubjectGradeHelper {
	public static final String LOG = "SubjectGradeHelper";

	/**
	 * These stay null until first use, and after that they are filled exactly once.
	 */
	private static List<Integer> allGradeIds;
	private static List<Integer> allSubjectIds;

	/**
	 * Fills the cache only while it is null, so repeated calls cost nothing.
	 */
	private static void initializeGrades() {
		if (allGradeIds == null) {
			allGradeIds = new ArrayList<Integer>();
			for (ModelGrade grade : StaticDataProvider.getInstance()
					.getGrades()) {
				allGradeIds.add(grade.getId());
			}
		}
	}

	private static void initializeSubjects() {
		if (allSubjectIds == null) {
			allSubjectIds = new ArrayList<Integer>();
			for (ModelSubject subject : StaticDataProvider.getInstance()
					.getSubjects()) {
				allSubjectIds.add(subject.getId());
			}
		}
	}

	public static List<Integer> getGradesList(Integer gradeId) {
		initializeGrades();
		List<Integer> gradeIds;
		if (gradeId == null) {
			// The method returns a copy, so callers can change the list without touching the
			// shared cache.
			gradeIds = new ArrayList<Integer>(allGradeIds);
		} else {
			gradeIds = new ArrayList<Integer>(1);
			gradeIds.add(gradeId);
		}
		return gradeIds;
	}

	public static List<Integer> getSubjectsList(Integer subjectId) {
		initializeSubjects();
		List<Integer> subjectIds = null;
		if (subjectId == null) {
			subjectIds = new ArrayList<Integer>(allSubjectIds);
		} else {
			subjectIds = new ArrayList<Integer>(1);
			subjectIds.add(subjectId);
		}
		return subjectIds;
	}

	public static Set<Channel> genChannels(PubSubObject pso, Integer subjectId,
			Integer gradeId) {
		initializeGrades();
		initializeSubjects();

		// These factors size the set for the expected number of pairs. For example, a null subject
		// with 5 known subjects and grade 3 gives 5 * 1 = 5 channels.
		int subjectFactor = subjectId != null ? 1 : allSubjectIds.size(), gradeFactor = gradeId != null ? 1
				: allGradeIds.size();
		Set<Channel> channels = new HashSet<Channel>(subjectFactor * gradeFactor);
		try {
			for (int itSubjectId : getSubjectsList(subjectId)) {
				for (int itGradeId : getGradesList(gradeId)) {
					// The channel key array is always in {subject, grade} order.
					channels.add(new Channel(pso, new int[] { itSubjectId,
							itGradeId }));
				}
			}
		} catch (ParseException e) {
			// should not happen
			ZLog.e(LOG, "Should not happen");
		}
		// If Channel throws ParseException, the method returns only the channels added before the
		// failure.
		return channels;
	}
}
