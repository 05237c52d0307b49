/*
 * Runs storage requests against YAML files under the storage directory. process unwraps a
 * StoragePacket, prefixes its file name with PATH and rejects paths that resolve outside that
 * directory. It then opens and caches one StorageFile per full path on first use and dispatches on
 * the header code. Reads return the value, while writes and unknown codes return null. Changes
 * stay in memory until saveAll writes every cached file and empties the cache. One fair lock
 * serialises process and saveAll.
 */
package de.quarovo.sockets.storage;

import de.quarovo.datastructures.maps.CompactMap;
import de.quarovo.sockets.packet.Packet;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.channels.SelectionKey;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

public class StorageManager {

	public static final String PATH = "storage/";
	
	/**
	 * Keyed by the PATH-prefixed file path; an entry stays until DELETE or saveAll removes it.
	 */
	private final CompactMap<String, StorageFile> storageFiles = new CompactMap<>();
	/**
	 * Fair mode hands the lock to waiting threads in arrival order.
	 */
	private final ReentrantLock lock = new ReentrantLock(true);
	
	/**
	 * The payload must be a StoragePacket, otherwise the cast throws ClassCastException; the
	 * finally block still releases the lock.
	 */
	public Serializable process(Packet packet, SelectionKey key) {
		lock.lock();
		try {
			StoragePacket sp = (StoragePacket) packet.getSerializable();
			return process(packet.getHeader(), sp.getFilePath(), sp.getPath(), sp.getValue());
		} finally {
			lock.unlock();
		}
	}

	private Serializable process(short instruction, String filePath, String path, Object optional) {

		// The client's name is taken relative to storage/, so "stats.yml" becomes
		// "storage/stats.yml".
		filePath = PATH + filePath;
		if (!isInsideStorage(filePath))
			return null;
		// EXISTS is answered from the disk before check runs, so asking neither creates nor caches
		// the file.
		if (instruction == StorageAction.EXISTS) {
			return new File(filePath).exists();
		}
		// Every branch below needs the cached StorageFile, and creating one also creates an empty
		// file on disk if none exists.
		check(filePath);

		if (instruction == StorageAction.DELETE) {
			// The cache entry is dropped along with the file, so a later request opens a fresh
			// file instead of reusing this in-memory data.
			storageFiles.remove(filePath);
			new File(filePath).delete();
			return null;
		}
		// Every SET code stores optional as it is, without the typed setters, so the value keeps
		// its own runtime type.
		if (instruction >= StorageAction.SET_OBJECT &&
				instruction <= StorageAction.SET_DOUBLE) {
			StorageFile sf = storageFiles.get(filePath);
			sf.set(path, optional);
			return null;
		}

		switch (instruction) {
		case StorageAction.GET_OBJECT: 
			return (Serializable) storageFiles.get(filePath).getObject(path);
		case StorageAction.GET_STRING: 
			return storageFiles.get(filePath).getString(path);
		case StorageAction.GET_LONG: 
			return storageFiles.get(filePath).getLong(path);
		case StorageAction.GET_INTEGER: 
			return storageFiles.get(filePath).getInteger(path);
		case StorageAction.GET_DOUBLE: 
			return storageFiles.get(filePath).getDouble(path);	
		// This is a read-modify-write done under the lock: with 5 stored and optional 3L, the new
		// value is 8. optional must be a Long here (an Integer for ADD_TO_INTEGER, a Double for
		// ADD_TO_DOUBLE), because casting an Object to a primitive only unboxes the matching
		// wrapper.
		case StorageAction.ADD_TO_LONG:
			storageFiles.get(filePath).setLong(path, storageFiles.get(filePath).getLong(path) + (long) optional);
			return null;
		case StorageAction.ADD_TO_INTEGER:
			storageFiles.get(filePath).setInteger(path, storageFiles.get(filePath).getInteger(path) + (int) optional);
			return null;
		case StorageAction.ADD_TO_DOUBLE:
			storageFiles.get(filePath).setDouble(path, storageFiles.get(filePath).getDouble(path) + (double) optional);
			return null;
		// Each list result is cast to Serializable, and the cast throws if the returned list type
		// does not implement it.
		case StorageAction.GET_OBJECT_ARRAY_LIST:
			return (Serializable) storageFiles.get(filePath).getObjectList(path);
		case StorageAction.GET_STRING_ARRAY_LIST:
			return (Serializable) storageFiles.get(filePath).getStringList(path);
		case StorageAction.GET_LONG_ARRAY_LIST:
			return (Serializable) storageFiles.get(filePath).getLongList(path);
		case StorageAction.GET_INTEGER_ARRAY_LIST:
			return (Serializable) storageFiles.get(filePath).getIntegerList(path);
		case StorageAction.GET_SHORT_ARRAY_LIST:
			return (Serializable) storageFiles.get(filePath).getShortList(path);
		case StorageAction.GET_BYTE_ARRAY_LIST:
			return (Serializable) storageFiles.get(filePath).getByteList(path);
		case StorageAction.GET_DOUBLE_ARRAY_LIST:
			return (Serializable) storageFiles.get(filePath).getDoubleList(path);
		case StorageAction.GET_FLOAT_ARRAY_LIST:
			return (Serializable) storageFiles.get(filePath).getFloatList(path);
		}
			
		if (instruction == StorageAction.ADD_TO_ARRAY_LIST) {
			storageFiles.get(filePath).addToList(path, optional);
			return null;
		}
		
		return null;
	}
	
	/**
	 * Compares canonical paths by whole components, so "storage/../x.yml" resolves outside and
	 * fails, and a sibling such as "storage2/" does not count as inside. An IOException also
	 * counts as outside.
	 */
	private static boolean isInsideStorage(String filePath) {
		try {
			File base = new File(PATH).getCanonicalFile();
			File target = new File(filePath).getCanonicalFile();
			return target.toPath().startsWith(base.toPath());
		} catch (IOException e) {
			return false;
		}
	}

	private void check(String filePath) {
		if (!storageFiles.containsKey(filePath))
			storageFiles.put(filePath, new StorageFile(filePath));
	}

	/**
	 * The keys are copied to a list first, so entries are removed while iterating the copy rather
	 * than the live key set. Each removed file is saved (save skips files that failed to load),
	 * and the next request for it reloads from disk.
	 */
	public void saveAll() {
		lock.lock();
		try {
			storageFiles.keySet().stream()
			.collect(Collectors.toList())
			.forEach(s -> storageFiles.remove(s).save());
		} finally {
			lock.unlock();
		}
	}
}
