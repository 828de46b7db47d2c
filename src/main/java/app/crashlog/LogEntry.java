/*
 * One report record, and the unit LogStorage caches and LogUploader sends. An entry is identified
 * only by its creation time and a random int. equals and hashCode use just those two fields, so an
 * entry reloaded from disk matches the one already in memory in LogStorage's contains and remove.
 * toJson and fromJson give the single-line JSON form that LogStorage writes, one entry per line.
 */
package app.crashlog;

import java.util.Objects;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import app.crashlog.ErrorReporter.LogType;

import log.Logger;

public class LogEntry {

    private String model;

    private LogType errorType;

    private String tag;

    private String logs;

    /**
     * Milliseconds since the epoch, set by the four-argument constructor or read back by fromJson.
     */
    private long time;

    /**
     * Separates entries created in the same millisecond, since equality uses only time and this
     * value.
     */
    private int random;

    private void setTime(long time) {
        this.time = time;
    }

    private void setRandom(int random) {
        this.random = random;
    }

    public LogType getErrorType() {
        return errorType;
    }

    public String getLogs() {
        return logs;
    }

    public String getModel() {
        return model;
    }

    public String getTag() {
        return tag;
    }

    /**
     * fromJson starts from this empty entry and fills it through the setters.
     */
    public LogEntry(){}

    public void setErrorType(LogType errorType) {
        this.errorType = errorType;
    }

    public void setLogs(String logs) {
        this.logs = logs;
    }

    public LogEntry(String model, LogType errorType, String tag, String logs) {
        this.model = model;
        this.errorType = errorType;
        this.tag = tag;
        this.logs = logs;
        this.time = System.currentTimeMillis();
        this.random = new Random().nextInt();
    }

    /**
     * Entries with the same time and random are equal even when model, tag or logs differ.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LogEntry bambooLog = (LogEntry) o;
        return time == bambooLog.time &&
                random == bambooLog.random;
    }

    @Override
    public int hashCode() {
        return Objects.hash(time, random);
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * An exception while putting is swallowed, so the JSON returned holds only the keys put before
     * it.
     */
    public String toJson(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("model",model);
            jsonObject.put("errorType",errorType);
            jsonObject.put("time",time);
            jsonObject.put("random",random);
            jsonObject.put("tag",tag);
            jsonObject.put("logs",logs);
        }catch (Exception e){
            e.fillInStackTrace();
        }
        return jsonObject.toString();
    }
    /**
     * Returns null only for null input; a missing or malformed key logs the JSONException and
     * returns the partly filled entry, with later fields left at their defaults.
     */
    public static LogEntry fromJson(String json){
        if (json == null){
            return null;
        }
        LogEntry entry = new LogEntry();
        try {
            JSONObject jsonObject = new JSONObject(json);
            entry.setModel(jsonObject.getString("model"));
            entry.setErrorType(ErrorReporter.LogType.valueOf(jsonObject.getString("errorType")));
            entry.setTime(jsonObject.getLong("time"));
            entry.setRandom(jsonObject.getInt("random"));
            entry.setTag(jsonObject.getString("tag"));
            entry.setLogs(jsonObject.getString("logs"));
        } catch (JSONException e) {
            Logger.logUnhandled(e);
        }
        return entry;
    }

    @Override
    public String toString() {
        // Leaves out tag and logs, which can hold a whole stack trace.
        return "BambooLog{" +
                "model='" + model + '\'' +
                ", errorType=" + errorType +
                ", time=" + time +
                ", random=" + random +
                '}';
    }
}
