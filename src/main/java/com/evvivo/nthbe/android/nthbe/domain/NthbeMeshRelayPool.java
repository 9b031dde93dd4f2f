/*
 * Holds an immutable list of relays together with a chosen relay id and a current id. Selection
 * questions go through relay, a linear search by id, so a choice that names no relay in the pool
 * behaves like id 0. withChoice returns a new pool rather than changing this one.
 */
package com.evvivo.nthbe.android.nthbe.domain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class NthbeMeshRelayPool {
	public static final NthbeMeshRelayPool EMPTY = new NthbeMeshRelayPool(
			Collections.emptyList(), 0L, 0L);

	public static final class Relay {
		private final long id;
		private final boolean available;
		private final int load;
		private final String name;
		private final String regionCode;
		private final String regionName;
		private final String location;

		/**
		 * Load is clamped to zero or more, and text fields are trimmed, with null stored as empty.
		 */
		public Relay(final long id, final boolean available, final int load, final String name,
				final String regionCode, final String regionName, final String location) {
			this.id = id;
			this.available = available;
			this.load = Math.max(0, load);
			this.name = name == null ? "" : name.trim();
			this.regionCode = regionCode == null ? "" : regionCode.trim();
			this.regionName = regionName == null ? "" : regionName.trim();
			this.location = location == null ? "" : location.trim();
		}

		@Override public boolean equals(final Object other) {
			if (!(other instanceof Relay))
				return false;
			final Relay value = (Relay) other;
			return id == value.id && available == value.available && load == value.load
					&& name.equals(value.name) && regionCode.equals(value.regionCode)
					&& regionName.equals(value.regionName) && location.equals(value.location);
		}

		public long getId() { return id; }
		public int getLoad() { return load; }
		public String getLocation() { return location; }
		public String getName() { return name; }
		public String getRegionCode() { return regionCode; }
		public String getRegionName() { return regionName; }

		@Override public int hashCode() {
			return Objects.hash(id, available, load, name, regionCode, regionName, location);
		}

		public boolean isAvailable() { return available; }
	}

	private final List<Relay> relays;
	private final long choice;
	private final long current;

	public NthbeMeshRelayPool(final List<Relay> relays, final long choice, final long current) {
		// The relay list is copied, so later changes to the caller's list do not reach the pool; a
		// null list throws from the copy.
		this.relays = Collections.unmodifiableList(new ArrayList<>(relays));
		this.choice = choice;
		this.current = current;
	}

	/**
	 * Only a selectable id differing from the effective choice counts: with choice 5 absent from
	 * the pool, checkedId is 0, so requesting 0 gives false and an available relay 7 gives true.
	 */
	public boolean changesChoice(final long requestedChoice) {
		return isSelectable(requestedChoice) && requestedChoice != checkedId();
	}

	/* Id of the chosen relay, or 0 (automatic) when the choice is not in the pool. */
	public long checkedId() {
		final Relay selection = chosen();
		return selection == null ? 0L : selection.getId();
	}

	public Relay chosen() {
		return relay(choice);
	}

	@Override public boolean equals(final Object other) {
		if (!(other instanceof NthbeMeshRelayPool))
			return false;
		final NthbeMeshRelayPool value = (NthbeMeshRelayPool) other;
		return choice == value.choice && current == value.current && relays.equals(value.relays);
	}

	public long getChoice() { return choice; }
	public long getCurrent() { return current; }
	public List<Relay> getRelays() { return relays; }

	@Override public int hashCode() {
		return Objects.hash(relays, choice, current);
	}

	public boolean isEmpty() { return relays.isEmpty(); }

	public boolean isSelectable(final long id) {
		// Id 0 is always selectable; any other id needs a matching relay that is available.
		return id == 0L || relay(id) != null && relay(id).isAvailable();
	}

	public Relay relay(final long id) {
		// Id 0 is answered before the search, so a relay whose own id is 0 is never found; with
		// duplicate ids the first in the list wins.
		if (id == 0L)
			return null;
		for (final Relay relay : relays)
			if (relay.getId() == id)
				return relay;
		return null;
	}

	public NthbeMeshRelayPool withChoice(final long newChoice) {
		// The new choice is not checked, and current is carried over unchanged.
		return new NthbeMeshRelayPool(relays, newChoice, current);
	}
}
