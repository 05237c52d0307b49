/*
 * Stand-in for Simple-YAML's YamlFile (Simple-YAML is not served by the registry here), with only
 * the members StorageFile calls. Reading and writing YAML is handed to SnakeYAML. A path is dotted
 * keys into nested maps ("alice.score").
 */
package org.simpleyaml.configuration.file;

import org.simpleyaml.exceptions.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Keeps the YAML document as nested maps in memory, filled by load and written back by save;
 * section walks dotted paths through those maps so that get, set, contains and remove act on the
 * map holding the last key.
 */
public class YamlFile {

	private final File file;
	private Map<String, Object> root = new LinkedHashMap<>();

	public YamlFile(String path) {
		file = new File(path);
	}

	/**
	 * Makes missing parent folders and an empty file where none exists (or always, when
	 * overwrite is set).
	 */
	public void createNewFile(boolean overwrite) throws IOException {
		if (file.exists() && !overwrite)
			return;
		file.getAbsoluteFile().getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[0]);
	}

	public String getFilePath() {
		return file.getPath();
	}

	public long getSize() {
		return file.length();
	}

	@SuppressWarnings("unchecked")
	public void load() throws IOException, InvalidConfigurationException {
		try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
			Object loaded = new Yaml().load(reader);
			if (loaded != null && !(loaded instanceof Map))
				throw new InvalidConfigurationException(file + " holds no YAML mapping", null);
			root = loaded == null ? new LinkedHashMap<>() : (Map<String, Object>) loaded;
		} catch (YAMLException e) {
			throw new InvalidConfigurationException("Could not read " + file, e);
		}
	}

	public void save() throws IOException {
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
			new Yaml(options).dump(root, writer);
		}
	}

	/**
	 * The map that holds the last key of the path; null where a part of the path is missing,
	 * unless create is set.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> section(String path, boolean create) {
		Map<String, Object> section = root;
		String[] keys = path.split("\\.");
		for (int i = 0; i < keys.length - 1; i++) {
			Object child = section.get(keys[i]);
			if (!(child instanceof Map)) {
				if (!create)
					return null;
				child = new LinkedHashMap<String, Object>();
				section.put(keys[i], child);
			}
			section = (Map<String, Object>) child;
		}
		return section;
	}

	private static String lastKey(String path) {
		return path.substring(path.lastIndexOf('.') + 1);
	}

	public Object get(String path) {
		Map<String, Object> section = section(path, false);
		return section == null ? null : section.get(lastKey(path));
	}

	public boolean contains(String path) {
		Map<String, Object> section = section(path, false);
		return section != null && section.containsKey(lastKey(path));
	}

	public void set(String path, Object value) {
		// A null value is stored under the key in this stub, while Simple-YAML's set removes the
		// key when given null.
		section(path, true).put(lastKey(path), value);
	}

	public void remove(String path) {
		Map<String, Object> section = section(path, false);
		if (section != null)
			section.remove(lastKey(path));
	}

	public String getString(String path) {
		Object value = get(path);
		return value == null ? null : value.toString();
	}

	private Number getNumber(String path) {
		Object value = get(path);
		return value instanceof Number ? (Number) value : 0;
	}

	public long getLong(String path) {
		return getNumber(path).longValue();
	}

	public int getInt(String path) {
		return getNumber(path).intValue();
	}

	public double getDouble(String path) {
		return getNumber(path).doubleValue();
	}

	public List<?> getList(String path) {
		Object value = get(path);
		return value instanceof List ? (List<?>) value : null;
	}

	/**
	 * Converts each element that convert accepts (it gives null for the others); empty where no
	 * list is stored.
	 */
	private <T> List<T> getList(String path, Function<Object, T> convert) {
		List<T> result = new ArrayList<>();
		List<?> list = getList(path);
		if (list != null)
			for (Object element : list) {
				T converted = convert.apply(element);
				if (converted != null)
					result.add(converted);
			}
		return result;
	}

	private <T> List<T> getNumberList(String path, Function<Number, T> convert) {
		// Only Number elements are converted here; Simple-YAML's number lists also parse numeric
		// strings, so a stored "12" is kept there but dropped in this stub.
		return getList(path, element -> element instanceof Number ? convert.apply((Number) element) : null);
	}

	public List<String> getStringList(String path) {
		return getList(path, element -> element == null ? null : element.toString());
	}

	public List<Long> getLongList(String path) {
		return getNumberList(path, Number::longValue);
	}

	public List<Integer> getIntegerList(String path) {
		return getNumberList(path, Number::intValue);
	}

	public List<Short> getShortList(String path) {
		return getNumberList(path, Number::shortValue);
	}

	public List<Byte> getByteList(String path) {
		return getNumberList(path, Number::byteValue);
	}

	public List<Double> getDoubleList(String path) {
		return getNumberList(path, Number::doubleValue);
	}

	public List<Float> getFloatList(String path) {
		return getNumberList(path, Number::floatValue);
	}
}
