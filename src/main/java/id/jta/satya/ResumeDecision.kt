/*
 * The possible outcomes of ResumePolicy.decide.
 */
package id.jta.satya

enum class ResumeDecision { ACTIVATE, REASSERT_HOLD, KEEP }
