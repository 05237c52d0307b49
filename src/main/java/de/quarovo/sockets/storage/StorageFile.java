/*
 * Wraps one YAML file as a store of values reached by key path. The constructor creates the file
 * if needed and loads it, the typed getters and setters read and write the in-memory tree, and
 * only save writes that tree back to disk. The loaded flag links construction to save, so nothing
 * is written unless loading succeeded. Path lookup, type conversion and list reading are handled
 * by the simpleyaml YamlFile.
 */
package de.quarovo.sockets.storage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.simpleyaml.configuration.file.YamlFile;
import org.simpleyaml.exceptions.InvalidConfigurationException;

public class StorageFile {

	private YamlFile file;
	/**
	 * Set only after load succeeds, and save checks it before writing.
	 */
	private boolean loaded;
	
	/**
	 * createNewFile(false) makes an empty file when none exists. On failure the error is only
	 * printed and the instance is still returned, but it is never saved, so the file keeps its data.
	 */
	public StorageFile(String path) {
		try {
			file = new YamlFile(path);
			file.createNewFile(false);
			System.out.println("Loading " + file.getFilePath() + " w/ size: " + file.getSize() + " bytes");
			file.load();
			loaded = true;
			System.out.println("Loaded!");
		} catch (IOException | InvalidConfigurationException e) {
			System.err.println("Could not load file: " + path);
			e.printStackTrace();
		}
	}

	public void save() {
		if (!loaded) {
			System.err.println("Not saving " + file.getFilePath() + ", it could not be loaded");
			return;
		}
		try {
			System.out.println("Saving " + file.getFilePath() + " w/ size: " + file.getSize() + " bytes");
			file.save();
			System.out.println("Saved!");
		} catch (IOException e) {
			System.err.println("Could not save file: " + file.getFilePath());
			e.printStackTrace();
		}
	}

	/**
	 * The cast is unchecked because of erasure, so a wrong T throws ClassCastException at the
	 * caller, where the result is assigned.
	 */
	@SuppressWarnings("unchecked")
	public <T> T get(String path) {
		return (T) file.get(path);
	}	

	public Object getObject(String path) {
		return get(path);
	}
	
	public String getString(String path) {
		return file.getString(path);
	}
	
	public long getLong(String path) {
		return file.getLong(path);
	}
	
	public int getInteger(String path) {
		return file.getInt(path);
	}

	public double getDouble(String path) {
		return file.getDouble(path);
	}
	
	/**
	 * Every typed setter passes through here with its primitive boxed, so setLong("a", 5) stores a
	 * Long.
	 */
	public void set(String path, Object val) {
		file.set(path, val);
	}

	public void setObject(String path, Object val) {
		set(path, val);
	}

	public void setString(String path, String val) {
		set(path, val);
	}

	public void setLong(String path, long val) {
		set(path, val);
	}

	public void setInteger(String path, int val) {
		set(path, val);
	}

	public void setDouble(String path, double val) {
		set(path, val);
	}
	
	/**
	 * Starts a new list when the path is absent; otherwise the stored list must be an ArrayList
	 * for the cast to succeed. The list is set back so that a newly created list becomes the value
	 * at the path: for example, [1] plus 2 gives [1, 2].
	 */
	@SuppressWarnings("unchecked")
	public void addToList(String path, Object val) {
		List<Object> list;
		if(!file.contains(path))
			list = new ArrayList<>();
		else 	
			list = (ArrayList<Object>) file.getList(path);
		list.add(val);
		file.set(path, list);
	}

	@SuppressWarnings("unchecked")
	public <T> List<T> getList(String path) {
		return (List<T>) file.getList(path);
	}
	
	public List<Object> getObjectList(String path) {
		return getList(path);
	}
	
	public List<String> getStringList(String path) {
		return file.getStringList(path);
	}
	
	public List<Long> getLongList(String path) {
		return file.getLongList(path);
	}
	
	public List<Integer> getIntegerList(String path) {
		return file.getIntegerList(path);
	}
	
	public List<Short> getShortList(String path) {
		return file.getShortList(path);
	}
	
	public List<Byte> getByteList(String path) {
		return file.getByteList(path);
	}
	
	public List<Double> getDoubleList(String path) {
		return file.getDoubleList(path);
	}
	
	public List<Float> getFloatList(String path) {
		return file.getFloatList(path);
	}
	
	/**
	 * Checks the loaded in-memory tree, not the disk.
	 */
	public boolean exists(String path) {
		return file.contains(path);
	}
	
	public void delete(String path) {
		file.remove(path);
	}
}
