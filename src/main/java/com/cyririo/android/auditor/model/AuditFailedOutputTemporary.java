/*
 * A mutable, Java-serializable bean with no logic of its own. The full constructor sets all seven
 * fields at once. The empty one leaves the ints at 0, outcomeName null and both flags false for
 * setters to fill in later. Nothing checks or relates the values to each other.
 */
package com.cyririo.android.auditor.model;

import java.io.Serializable;

/**
 * Temporary record of a failed audit output and which of its requirements failed.
 */
public class AuditFailedOutputTemporary implements Serializable {

	private int outputId;
	private int xPosition;
	private int yPosition;
	private String outcomeName;
	private int outcomeId;
	/**
	 * The two flags are set separately, so an entry may have either, both or neither set.
	 */
	private boolean isPhotoRequiredFailed;
	private boolean isCommentRequiredFailed;

	/**
	 * Every int starts at 0, outcomeName at null and both flags at false until setters change
	 * them.
	 */
	public AuditFailedOutputTemporary() {

	}

	/**
	 * Arguments follow field order; outcomeName is stored as given, null included.
	 */
	public AuditFailedOutputTemporary(int outputId, int xPosition, int yPosition, String outcomeName, int outcomeId,
									  boolean isPhotoRequiredFailed, boolean isCommentRequiredFailed) {
		this.outputId = outputId;
		this.xPosition = xPosition;
		this.yPosition = yPosition;
		this.outcomeName = outcomeName;
		this.outcomeId = outcomeId;
		this.isPhotoRequiredFailed = isPhotoRequiredFailed;
		this.isCommentRequiredFailed = isCommentRequiredFailed;
	}

	public int getOutputId() {
		return outputId;
	}

	public void setOutputId(int outputId) {
		this.outputId = outputId;
	}

	public int getxPosition() {
		return xPosition;
	}

	public void setxPosition(int xPosition) {
		this.xPosition = xPosition;
	}

	public int getyPosition() {
		return yPosition;
	}

	public void setyPosition(int yPosition) {
		this.yPosition = yPosition;
	}

	public String getOutcomeName() {
		return outcomeName;
	}

	public void setOutcomeName(String outcomeName) {
		this.outcomeName = outcomeName;
	}

	public int getOutcomeId() {
		return outcomeId;
	}

	public void setOutcomeId(int outcomeId) {
		this.outcomeId = outcomeId;
	}

	public boolean isPhotoRequiredFailed() {
		return isPhotoRequiredFailed;
	}

	public void setIsPhotoRequiredFailed(boolean isPhotoRequiredFailed) {
		this.isPhotoRequiredFailed = isPhotoRequiredFailed;
	}

	public boolean isCommentRequiredFailed() {
		return isCommentRequiredFailed;
	}

	public void setIsCommentRequiredFailed(boolean isCommentRequiredFailed) {
		this.isCommentRequiredFailed = isCommentRequiredFailed;
	}

	/**
	 * outcomeName is printed in single quotes, so a null name shows as 'null'.
	 */
	@Override
	public String toString() {
		return "AuditFailedOutputTemporary{" +
				"outputId=" + outputId +
				", xPosition=" + xPosition +
				", yPosition=" + yPosition +
				", outcomeName='" + outcomeName + '\'' +
				", outcomeId=" + outcomeId +
				", isPhotoRequiredFailed=" + isPhotoRequiredFailed +
				", isCommentRequiredFailed=" + isCommentRequiredFailed +
				'}';
	}
}
