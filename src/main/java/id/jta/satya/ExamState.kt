/*
 * Defines four exam states, declared in the order PREFLIGHT, ACTIVE, HELD, RELEASED.
 */
package id.jta.satya

enum class ExamState { PREFLIGHT, ACTIVE, HELD, RELEASED }
