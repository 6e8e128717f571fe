/*
 * Pairs a question ID string with a yes or no answer, and CovidRequest stores an array of these.
 * Both fields can be changed after construction through setters.
 */
package com.valrario.spectrum.models.requests;

public class CovidAnswer {
    private String QuestionId;
    private boolean AnswerYes;

    public CovidAnswer(String questionId, boolean answerYes) {
        QuestionId = questionId;
        AnswerYes = answerYes;
    }

    public String getQuestionId() {
        return QuestionId;
    }

    public void setQuestionId(String questionId) {
        QuestionId = questionId;
    }

    public boolean isAnswerYes() {
        return AnswerYes;
    }

    public void setAnswerYes(boolean answerYes) {
        AnswerYes = answerYes;
    }
}
