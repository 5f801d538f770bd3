/*
 * Holds one survey question with its options and answer, and converts lists of questions to and
 * from JSON arrays for Survey's caching, keeping the user's answer in the stored form.
 */
package com.instabug.survey.models;

import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A survey question, its answer options and the user's answer. */
public class Question implements Serializable {

    public static final int TYPE_TEXT = 0;
    public static final int TYPE_MCQ = 1;
    public static final int TYPE_STAR_RATING = 2;
    public static final int TYPE_NPS = 3;

    private long id;
    @Nullable
    private String title;
    /**
     * One of the TYPE_ constants; a missing "type" reads as 0, which is TYPE_TEXT.
     */
    private int type;
    @Nullable
    private ArrayList<String> optionalAnswers;
    @Nullable
    private String answer;

    public long getId() {
        return id;
    }

    @Nullable
    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    @Nullable
    public ArrayList<String> getOptionalAnswers() {
        return optionalAnswers;
    }

    @Nullable
    public String getAnswer() {
        return answer;
    }

    /**
     * An answer set here is written out by toJson, so it persists with the cached survey.
     */
    public void setAnswer(@Nullable String answer) {
        this.answer = answer;
    }

    /**
     * A missing title or answer stays null and a missing id is 0; options are copied one element
     * at a time with getString.
     */
    static ArrayList<Question> fromJson(JSONArray array) throws JSONException {
        ArrayList<Question> questions = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            Question question = new Question();
            question.id = json.optLong("id");
            question.title = json.has("title") ? json.getString("title") : null;
            question.type = json.optInt("type");
            JSONArray options = json.optJSONArray("options");
            if (options != null) {
                question.optionalAnswers = new ArrayList<>();
                for (int j = 0; j < options.length(); j++) question.optionalAnswers.add(options.getString(j));
            }
            question.answer = json.has("answer") ? json.getString("answer") : null;
            questions.add(question);
        }
        return questions;
    }

    /**
     * A null title, answer or option list is dropped by put, so fromJson restores it as null
     * rather than as an empty value; the options list is copied into a new JSONArray.
     */
    static JSONArray toJson(ArrayList<Question> questions) throws JSONException {
        JSONArray array = new JSONArray();
        for (Question question : questions) {
            array.put(new JSONObject().put("id", question.id).put("title", question.title).put("type", question.type)
                    .put("options", question.optionalAnswers == null ? null : new JSONArray(question.optionalAnswers))
                    .put("answer", question.answer));
        }
        return array;
    }
}
