/*
 * Immutable key and value pair, one row of model_record; the test stores an encoded load count
 * under the model path.
 */
package entity;

public class ModelRecord {

    private final String key;
    private final String value;

    public ModelRecord(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
