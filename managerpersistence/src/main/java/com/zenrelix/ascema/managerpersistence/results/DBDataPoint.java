/*
 * Turns one stored database match into a serializable view object. The full constructor copies the
 * stored row's fields and converts two of them: the event time becomes a java.util.Date and the
 * raw confidence level becomes a WebConfidenceLevel. It also looks up the pattern's classification
 * labels in the label store. The no-argument constructor builds an empty instance.
 */
package com.zenrelix.ascema.managerpersistence.results;

import com.zenrelix.ascema.managerdomain.datapoint.WebConfidenceLevel;
import com.zenrelix.ascema.managerdomain.domain.DatabaseResultStored;
import com.zenrelix.ascema.managerpersistence.ClassificationLabelStore;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class DBDataPoint implements Serializable  {
	private static final long serialVersionUID = 1L;

	private Date eventDate;
	private long rowNum;
	private int colNum;
	private long unredactId;
	private List<String> rowvals;
	private Set<String> patternClassificationLabels;
	private String patternName;
	private String patternDisplayName;
	private int location;
	private String matchingText;
	private String matchingTextDigest;
	private WebConfidenceLevel confidence;
	private boolean ignored;

	/**
	 * Assignment order matters here: the label lookup reads patternDisplayName and patternName, so
	 * both must be set before it.
	 */
	public DBDataPoint(DatabaseResultStored s, ClassificationLabelStore classificationLabelsStore) {
		this.unredactId = s.getId();
		// Date.from throws NullPointerException on a null Instant, so a stored result must carry
		// an event date.
		this.eventDate = Date.from(s.getEventDate());
		this.rowNum = s.getRowNum();
		this.colNum = s.getColNum();
		this.rowvals = s.getRowval();
		this.patternName = s.getPatternName();
		this.patternDisplayName = s.getPatternDisplayName();
		// Passes the display name first and then the pattern name. The returned set is stored as
		// is, with no copy.
		this.patternClassificationLabels = classificationLabelsStore.getForPatternOrDefault(this.patternDisplayName, this.patternName);
		this.location = s.getLocation();
		this.matchingText = s.getMatchingText();
		this.matchingTextDigest = s.getMatchingTextDigest();
		this.confidence = WebConfidenceLevel.fromConfidence(s.getConfidenceLevel());
		this.ignored = s.isIgnored();
	}

	/**
	 * Leaves every field at its default: null references, zero numbers and false for ignored.
	 */
	public DBDataPoint() {}

	public Date getEventDate() {
		return eventDate;
	}

	public long getRowNum() {
		return rowNum;
	}

	public int getColNum() {
		return colNum;
	}

	public List<String> getRowvals() {
		return rowvals;
	}

	public String getPatternName() {
		return patternName;
	}

	public String getPatternDisplayName() {
		return patternDisplayName;
	}

	public int getLocation() {
		return location;
	}

	public String getMatchingText() {
		return matchingText;
	}

	public String getMatchingTextDigest() {
		return matchingTextDigest;
	}

	public WebConfidenceLevel getConfidence() {
		return confidence;
	}

	public boolean isIgnored() {
		return ignored;
	}

	public long getUnredactId() {
		return unredactId;
	}

    public Set<String> getPatternClassificationLabels() {
        return patternClassificationLabels;
    }


}
