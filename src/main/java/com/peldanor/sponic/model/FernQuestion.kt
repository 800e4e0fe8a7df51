/*
 * Turns Fern's transcript turns into the interview card's title. extract collapses whitespace,
 * splits the text into sentences with SENTENCE and keeps the trailing run of question sentences.
 * next folds each final turn into a State, where a member turn flags the current question as
 * answered. cardTitle and cardVisible read only that State.
 */
package com.peldanor.sponic.model

/**
 * The question the interview card shows: Fern's most recent turn,
 * reduced to its trailing question sentence(s) — never truncated. When
 * she asks two questions at once ("What colour? And how tall?") the
 * whole run is shown.
 *
 * A member turn after the question marks it answered, which hides the
 * card's title.
 */
object FernQuestion {

  /** What the card renders from. */
  data class State(
    /** The trailing question, as Fern wrote it, or null when none. */
    val text: String?,
    /** A member turn arrived after [text]. */
    val memberAnswered: Boolean,
  ) { companion object { val EMPTY = State(text = null, memberAnswered = false) } }

  /** No question asked and nothing answered. */
  val EMPTY: State
    get() = State.EMPTY

  // A sentence: a run up to its terminal mark(s), optionally followed by
  // closing quotes/brackets.
  private val SENTENCE = Regex("""[^.!?…]+(?:[.!?…]+["'”’»)\]]*)?""")
  /**
   * Anchored at the end, so only closers after the last mark are stripped.
   */
  private val CLOSERS = Regex("""["'”’»)\]]+$""")
  // A question must carry at least one letter; "?" or "…?" alone is not one.
  private val LETTER = Regex("\\p{L}")
  // Unicode-aware, so non-ASCII spaces also collapse to one space.
  private val WHITESPACE = Regex("(?U)\\s+")

  /**
   * For example, `Really?"` is stripped to `Really?` and counts, while `?!` has no letter and
   * fails.
   */
  private fun isQuestionSentence(sentence: String): Boolean {
    val bare = sentence.replace(CLOSERS, "") // drop "?\"" / "?)" closers
    return bare.endsWith("?") && LETTER.containsMatchIn(bare)
  }

  /** The full trailing question of [text]: every contiguous question
   *  sentence before the last one, plus the last, rejoined with spaces.
   *  Null when the text has no question sentence. */
  fun extract(text: String?): String? {
    // Null or whitespace-only text becomes empty and returns null.
    val flat = text?.replace(WHITESPACE, " ")?.trim().orEmpty()
    if (flat.isEmpty()) return null
    // For example, "Nice. What colour? And how tall?" splits into "Nice.", "What colour?" and "And
    // how tall?".
    val sentences = SENTENCE.findAll(flat)
      .map { it.value.trim() }
      .filter { it.isNotEmpty() }
      .toList()
    // Statements after the last question are ignored: in "What colour? Thanks." end is 0, so the
    // result is "What colour?".
    val end = sentences.indexOfLast(::isQuestionSentence)
    if (end < 0) return null
    var start = end
    // This walks back over adjacent questions; in the three-sentence example start moves from 2 to
    // 1, giving "What colour? And how tall?".
    while (start > 0 && isQuestionSentence(sentences[start - 1])) start--
    return sentences.subList(start, end + 1).joinToString(" ")
  }

  /**
   * Advances [state] by one turn. Only [isFinal] turns change it: a
   * non-blank member turn marks the question answered; an agent turn
   * ending in a question replaces it; any other agent turn clears an
   * answered question and keeps an open one.
   */
  fun next(state: State?, fromAgent: Boolean, text: String?, isFinal: Boolean): State {
    val current = state ?: EMPTY
    // Interim turns never change the state.
    if (!isFinal) return current
    if (!fromAgent) {
      // A blank member turn leaves the state as it was.
      return if (!text.isNullOrBlank()) current.copy(memberAnswered = true) else current
    }
    val question = extract(text)
    if (question != null) return State(question, false)
    // For example, after an answered question an agent "Great." gives EMPTY, while an unanswered
    // question stays shown.
    return if (current.memberAnswered) EMPTY else current
  }

  /** The member answered. */
  fun answered(state: State?): State = (state ?: EMPTY).copy(memberAnswered = true)

  /** The card's title: the question, unless it has been answered. */
  fun cardTitle(state: State?): String? = state?.takeIf { !it.memberAnswered }?.text

  /** The card shows while connected and there are chips or a title. */
  fun cardVisible(connected: Boolean, hasChips: Boolean, state: State?): Boolean =
    connected && (hasChips || cardTitle(state) != null)
}
