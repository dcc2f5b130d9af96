/*
 * Three states a match can be in over time.
 */
package com.belbenix.lpvision

enum class MatchPhase { UPCOMING, LIVE, FINISHED }
