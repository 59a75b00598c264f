package com.cyririo.android.lead.manageteam.model;

/**
 * Team positions in position-id order: the ordinal of each letter is its 1-based position id
 * (A = 1 ... E = 5, as TeamMemberPositionWithPoints names them); NONE holds id 0.
 */
public enum TeamPosition {
    NONE, A, B, C, D, E
}
