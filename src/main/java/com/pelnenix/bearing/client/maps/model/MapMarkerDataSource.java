package com.pelnenix.bearing.client.maps.model;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.maps.constants.CCMapConstants;
import com.pelnenix.bearing.client.maps.model.location.LocationWrapperFactory;
import com.pelnenix.bearing.client.maps.model.location.LocationWrapperFactory.BaseLocation;
import com.pelnenix.bearing.client.maps.model.location.VMapLocation;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.model.Map.MapType;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.CollectionUtility;
import com.google.android.gms.maps.model.LatLng;

import java.lang.ref.WeakReference;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Manages the collection of MapMarkers
 *
 */
public class MapMarkerDataSource implements Parcelable, CCMapConstants {

	final private static String TAG = MapMarkerDataSource.class.getSimpleName();

	//parcelable creator.
	public static final Parcelable.Creator<MapMarkerDataSource> CREATOR = new Parcelable.Creator<MapMarkerDataSource>() {
		public MapMarkerDataSource createFromParcel(Parcel in) {
			return new MapMarkerDataSource(in);
		}

		public MapMarkerDataSource[] newArray(int size) {
			return new MapMarkerDataSource[size];
		}
	};

	MapMarkerDataSourceDelegate getDelegate() {
		// Held weakly so the data source does not keep the delegate alive. Returns null once it
		// has been collected or was never set.
		return _delegate != null ? _delegate.get() : null;
	}

	WeakReference<MapMarkerDataSourceDelegate> _delegate;

	/**
	 * The filter / search currently applied.
	 */
	MapFilterMode _mode = MapFilterMode.ALL;

	//final variables which are re-used.
	final MapType _type;
	final Map _map;
	
	Collection<String> _primaryLocationOids;
	
	public void setPrimaryLocations(List<String> oids){
		_primaryLocationOids = oids;
	}

	public boolean isPrimaryLocation(BaseLocation location) {
		// With no primary oids set, no location is primary.
		if (_primaryLocationOids == null) return false;
		for (String oid : _primaryLocationOids){
			if (oid.equals(location.getLocationOid())){
				return true;
			}
		}
		return false;
	}

	//mutable (re-used) variables
	final List<VMapLocation> _locationsForCurrentFilter;
	final List<VMapLocation> _persistedLocations;

	//the asynchronous task which manage which triggers the updates.
	AsyncMapMarkerTask<?> _task;

	/**
	 * Instantiates a new MapMarker data source based on the specified Map information.
	 *
	 * @param map ({@link com.pelnenix.bearing.client.model.Map Map} informatin to generate data source.
	 * @throws InvalidParameterException if the map is null
	 */
	public MapMarkerDataSource(Map map)
			throws InvalidParameterException {
		// _map is required because the type and every query depend on it.
		if (map == null){
			throw new InvalidParameterException("declared map is required");
		}
		this._map = map;
		this._type = map.getType();
		_locationsForCurrentFilter = new ArrayList<VMapLocation>();
		_persistedLocations = new ArrayList<VMapLocation>();
	}

	/**
	 * Constructor used for Parcellable constructor.
	 *
	 * @param in
	 */
	public MapMarkerDataSource(Parcel in) {
		// Reads must follow the same order as writeToParcel. The delegate, task and primary oids
		// are not parcelled, so after unparcelling getDelegate() returns null until setDelegate is
		// called.
		this._type = MapType.valueOf(in.readString());
		this._mode = MapFilterMode.valueOf(in.readString());
		
		this._map = in.readParcelable(Map.class.getClassLoader());
		this._locationsForCurrentFilter = in.readArrayList(MapMarkerDataSource.class.getClassLoader());
		this._persistedLocations = in.readArrayList(MapMarkerDataSource.class.getClassLoader());
	}

	void setDelegate(MapMarkerDataSourceDelegate delegate) {
		_delegate = new WeakReference<MapMarkerDataSourceDelegate>(delegate);
	}

	/**
	 * Applys the filter mode to the data source.
	 *
	 * @param mode ({@link com.pelnenix.bearing.client.maps.constants.CCMapConstants.MapFilterMode MapFilterMode} value for filter selection.
	 * @return self
	 */
	public MapMarkerDataSource applyFilter(MapFilterMode mode) {
		// Setting the same mode again keeps the cached results.
		if (_mode != mode) {
			_mode = mode;
			clearFilterCache();
		}
		return this;
	}

	/**
	 * Searches the Datasource using the specific search terms
	 * for String values.
	 *
	 * @param term
	 */
	public void search(String term) {
		search(new String[]{term});
	}
	@SuppressWarnings("unchecked")
	public void search(Object[] params) {
		// A search always runs over all locations. Switching mode to ALL clears the cache if the
		// mode differed.
		applyFilter(MapFilterMode.ALL);
		load(listToArray(params));
	}

	private String[] listToArray(Object[] params) {
		String[] converted = new String[params.length];
		for (int i = 0; i < params.length; i++) {
			// Every element must be a String, or this throws ClassCastException.
			converted[i] = (String) params[i];
		}
		return converted;
	}

	boolean isSearching(String[] terms) {
		// Null or zero-length terms mean no search, so the full filter plus persisted locations is
		// shown.
		return terms != null && terms.length > 0;
	}

	void clearFilterCache() {
		_locationsForCurrentFilter.clear();
	}

	/**
	 * Finds values from provided collection using the specified search terms.
	 *
	 * @param terms       an array of String which represent the search terms.
	 * @param constraints the collection to search in for.
	 * @return the collection of VMapLocations which satisfy the search condition.
	 */
	protected Collection<VMapLocation> filterOnSearchParams(final String[] terms,
															Collection<VMapLocation> constraints) {
		Collection<VMapLocation> filtered;

		if (isSearching(terms)) {
			filtered = CollectionUtility.filter(constraints, new MapLocationMultiPredicate(terms));
		} else {
			filtered = constraints;
		}

		return filtered;
	}

	void load() {
		load(null);
	}
	public void reload(){
		clearFilterCache();
		// Repeats the last task's search terms, or loads without search if no task has run.
		load(_task != null ? _task.getLastQuery() : null);
	}

	void load(String[] terms) {
		// Only a RUNNING task is cancelled. cancel(true) interrupts it, and the parse and
		// aggregate loops check isCancelled() and stop early.
		if (_task != null && _task.getStatus() == AsyncTask.Status.RUNNING) {
			_task.cancel(true);
		}
		// The new task starts from a copy of the cached filter results. When that cache is
		// non-empty, the task skips the database query and reuses it. applyFilter and reload clear
		// the cache so the next load queries again.
		_task = new AsyncMapMarkerTask(_locationsForCurrentFilter);
		_task.execute(terms);
	}
	
	//parcellable methods
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		// Written in the order the Parcel constructor reads.
		out.writeString(this._type.toString());
		out.writeString(this._mode.toString());
		out.writeParcelable(this._map, 0);
		out.writeArray(this._locationsForCurrentFilter.toArray());
		out.writeArray(this._persistedLocations.toArray());
	}

	/**
	 * Used to performing filter / search / determine which values should be
	 * displayed / merged based on the specific conditions.
	 *
	 */
	class AsyncMapMarkerTask<T> extends AsyncTask<String,
			BaseLocation,
			HashMap<T, BaseLocation>>
			implements CCMapConstants {

		private String[] lastQuery;

		//the locations for the current filter, copied back to the data source when done.
		final Collection<VMapLocation> _savedFilter;

		//the locations to display, keyed by their position on the map.
		final HashMap<T, BaseLocation> _displayableLocations;

		public AsyncMapMarkerTask(Collection<VMapLocation> locations) {
			// Copies into a HashSet so the background thread works on its own collection rather
			// than the shared list. Entries that are equal collapse to one.
			_savedFilter = new HashSet<VMapLocation>(locations);
			_displayableLocations = new HashMap<T, BaseLocation>();
		}

		@Override
		protected HashMap<T, BaseLocation> doInBackground(String... terms) {
			// doInBackground runs on a worker thread, so this delegate call is made off the UI
			// thread.
			if (getDelegate() != null) {
				getDelegate().setCurrentCalloutLocation(null);
			}
			return loadLocationsForFilterAndSearch(_mode, terms);
		}

		@Override
		protected void onProgressUpdate(BaseLocation... mapLocations) {
			if (getDelegate() == null) {
				return;
			}
			getDelegate().onReceiveResults(mapLocations);
		}

		@Override
		protected void onPostExecute(HashMap<T, BaseLocation> result) {
			if (getDelegate() != null) {
				// hasQuery is true whenever terms were non-null, which includes every call through
				// search.
				getDelegate().onNoMoreResults(lastQuery != null);
			}
			// onPostExecute runs on the UI thread and only for a task that was not cancelled. A
			// cancelled task therefore never writes its partial results back into the cache.
			_locationsForCurrentFilter.clear();
			_locationsForCurrentFilter.addAll(_savedFilter);
		}

		/**
		 * Given the specific parameters loads the locations for the current filter
		 * and search terms, and aggregates them into the locations to display.
		 *
		 * @param mode the filter mode
		 * @param terms the search terms
		 * @return the locations to display
		 */
		HashMap<T, BaseLocation> loadLocationsForFilterAndSearch(MapFilterMode mode, String[] terms) {
			lastQuery = terms;

			Collection<VMapLocation> filter = loadLocationsForFilter();

			if (isSearching(terms)) {
				// The search result replaces only the local reference, and _savedFilter keeps the
				// unsearched results.
				filter = filterOnSearchParams(terms, filter);
				if (filter == null ||
						(filter.isEmpty() && getDelegate() != null)) {
					getDelegate().onNoResults();
				}
			} else {
				// Here filter is _savedFilter itself, so persisted locations are added into the
				// set that onPostExecute copies back as the cache. A search branch does not add
				// them.
				filter.addAll(loadPersistedLocations());
			}

			//fill-in the locations which to display.
			aggregateLocations(filter);

			//if there is a single item, set it as the current callout location.
			if (_displayableLocations.size() == 1) {
				Object item = _displayableLocations.keySet().iterator().next();
				if (getDelegate() != null) {
					getDelegate().setCurrentCalloutLocation(_displayableLocations.get(item));
				}
			}

			//for image maps, add the primary locations as well.
			if (_type == MapType.IMAGE){
				Collection<? extends VMapLocation> primaryLocations = loadLocations(_primaryLocationOids);
				if (primaryLocations != null){
					for (VMapLocation location : primaryLocations){
						addDisplayableLocation(location);
					}
				}
			}

			//return the locations to display
			return _displayableLocations;
		}

		/**
		 * Loads the VMapLocations needed by the Map.
		 *
		 * @return the collection of VMapLocations which fit the current filter.
		 */
		private Collection<VMapLocation> loadLocationsForFilter() {
			// An empty set means no cached results, so the query runs. A non-empty set is returned
			// unchanged.
			if (_savedFilter.isEmpty()) {
				List<ContentValues> filterValues = null;

				/**
				 * Query the database.
				 */
				String query = null;

				//the location queries change based on the underlying map type
				//the Geo is searched by lat/lng, and the Image is searched by the coordinates field.
				switch (_mode) {
					case BOOKMARKS: {
						switch (_type) {
							case IMAGE: {
								query = "SELECT entity_table_name, entity_record_oid, entity_name, location_oid, location_name, start_datetime, end_datetime, coordinates FROM v_map_locations WHERE map_oid = '%s'  AND coordinates IS NOT NULL AND entity_record_oid IN (SELECT entity_record_oid FROM bookmarks)";
							}
							break;
							default: {
								query = "SELECT entity_table_name, entity_record_oid, entity_name, location_oid, location_name, start_datetime, end_datetime, latitude, longitude FROM v_map_locations WHERE map_oid = '%s'  AND latitude IS NOT NULL AND longitude IS NOT NULL AND entity_record_oid IN (SELECT entity_record_oid FROM bookmarks)";
							}
						}
					}
					break;
					case REMINDERS: {
						switch (_type) {
							case IMAGE: {
								query = "SELECT entity_table_name, entity_record_oid, entity_name, location_oid, location_name, start_datetime, end_datetime, coordinates FROM v_map_locations WHERE map_oid = '%s'  AND coordinates IS NOT NULL AND entity_record_oid IN (SELECT entity_record_oid FROM reminders)";
							}
							break;
							default: {
								query = "SELECT entity_table_name, entity_record_oid, entity_name, location_oid, location_name, start_datetime, end_datetime, latitude, longitude FROM v_map_locations WHERE map_oid = '%s'  AND latitude IS NOT NULL AND longitude IS NOT NULL AND entity_record_oid IN (SELECT entity_record_oid FROM reminders)";
							}
						}
					}
					break;
					case ALL: {
						switch (_type) {
							case IMAGE: {
								query = "SELECT entity_table_name, entity_record_oid, entity_name, location_oid, location_name, start_datetime, end_datetime, coordinates FROM v_map_locations WHERE map_oid = '%s'  AND coordinates IS NOT NULL";
							}
							break;
							default: {
								query = "SELECT entity_table_name, entity_record_oid, entity_name, location_oid, location_name, start_datetime, end_datetime, latitude, longitude FROM v_map_locations WHERE map_oid = '%s'  AND latitude IS NOT NULL AND longitude IS NOT NULL";
							}
						}
					}
				}

				// query stays null for a mode not listed above. filterValues then stays null and
				// nothing is parsed.
				if (query != null) {
					filterValues =
							StorageManager.getInstance().getDatabaseQueryHelper().resultsForQuery(
									String.format(query, _map.getOid())
							);
				}
				parseContentValues(filterValues, _savedFilter);
			}

			return _savedFilter;
		}

		/**
		 * Queries the database to find all persisted locations for the current map.
		 * @return a collection of VMapLocations which represents the persisted location for this map.
		 */
		private Collection<? extends VMapLocation> loadPersistedLocations() {
			String query = _type == MapType.IMAGE ?
					"SELECT entity_table_name, entity_record_oid, entity_name, location_oid, location_name, start_datetime, end_datetime, coordinates FROM v_map_locations WHERE map_oid = '%s' AND is_persisted = '1'" :
					"SELECT entity_table_name, entity_record_oid, entity_name, location_oid, location_name, start_datetime, end_datetime, latitude, longitude FROM v_map_locations WHERE map_oid = '%s' AND is_persisted = '1'";
			query = String.format(query, _map.getOid());

			List<ContentValues> values = StorageManager.getInstance().getDatabaseQueryHelper().resultsForQuery(query);
			Collection<VMapLocation> locations = new ArrayList<VMapLocation>();
			parseContentValues(values, locations);

			return locations;
		}

		/**
		 * Converts the raw content values into VMapLocations.
		 *
		 * @param filterValues the raw content values from the database.
		 * @param target the collection to populate.
		 */
		private void parseContentValues(Collection<ContentValues> filterValues, Collection<VMapLocation> target) {
			if (filterValues == null){
				return;
			}

			for (ContentValues values : filterValues) {
				// On cancel, parsing stops and leaves target partly filled.
				if (isCancelled()) {
					CCLogger.warn(TAG, "parseFilterValuseIntoDisplayableList", "task was canceled");
					return;
				}
				target.add(new VMapLocation(values));
			}
		}

		/**
		 * Converts the raw content values into VMapLocations for the specified oids
		 * @param oids
		 * @return the VMapLocations
		 */
		private Collection<? extends VMapLocation> loadLocations(Collection<String> oids) {
			ArrayList<VMapLocation> list = new ArrayList<VMapLocation>();
			// Returns an empty list without querying when there are no oids.
			if (oids == null || oids.isEmpty()) return list;

			String query = _type == MapType.IMAGE ?
					"SELECT entity_table_name, entity_record_oid, entity_name, location_oid, location_name, start_datetime, end_datetime, coordinates FROM v_map_locations WHERE location_oid in (%s)  AND coordinates IS NOT NULL" :
					"SELECT entity_table_name, entity_record_oid, entity_name, location_oid, location_name, start_datetime, end_datetime, latitude, longitude FROM v_map_locations WHERE location_oid in (%s)  AND latitude IS NOT NULL AND longitude IS NOT NULL";

			StringBuilder param = new StringBuilder();
			// Builds a quoted, comma-separated list. For example, oids [a, b'c] give 'a','b''c'. A
			// null oid becomes the text 'null'.
			for (String oid : oids){
				if (param.length() != 0){
					param.append(",");
				}
				//escape quotes so the oid stays a single SQL literal
				param.append("'" + (oid != null ? oid.replace("'", "''") : null) + "'");
			}

			query = String.format(query, param.toString());
			List<ContentValues> values = StorageManager.getInstance().getDatabaseQueryHelper().resultsForQuery(query);
			parseContentValues(values, list);

			return list;
		}

		/**
		 * Aggregates the locations by iterating the collection
		 * and using LatLng's (or points for image maps) as keys
		 * for merging locations at the same position.
		 *
		 * @param filter the collection of locations to display.
		 */
		private void aggregateLocations(Collection<VMapLocation> filter) {
			_displayableLocations.clear();
			//parse the filter values.
			for (VMapLocation bearing : filter) {
				if (isCancelled()) {
					CCLogger.warn(TAG, "parseFilterValuseIntoDisplayableList", "task was canceled");
					return;
				}
				addDisplayableLocation(bearing);
			}
		}

		/**
		 * Adds the provided location to the display value.
		 *
		 * @param bearing the VMapLocation which is being added.
		 */
		@SuppressWarnings("unchecked")
		private void addDisplayableLocation(VMapLocation bearing) {
			if (isCancelled() || bearing == null) {
				return;
			}

			Object key = null;
			// Markers are keyed by position: LatLng for GEO maps, the point for other types.
			// Locations at the same key merge into one marker.
			if (_type.equals(MapType.GEO)) {
				key = new LatLng(bearing.getLatitude(), bearing.getLongitude());
			} else {
				key = bearing.getPoint();
			}

			//if the collection already contains the specific value,
			//add as a merged location to the existing.
			if (_displayableLocations.containsKey(key)) {
				BaseLocation mapLocation = _displayableLocations.get(key);
				mapLocation.addMergedLocation(bearing);
			} else {
				BaseLocation mapLocation = LocationWrapperFactory.initWithLocation(bearing, _map.getType());
				_displayableLocations.put((T) key, mapLocation);
				// Only the first location at a key is published. Later ones at the same key are
				// merged without a new progress update. Each published marker reaches
				// onProgressUpdate on the UI thread.
				publishProgress(mapLocation);
			}
		}

		public String[] getLastQuery() {
			return lastQuery;
		}
	}

	public interface MapMarkerDataSourceDelegate {

		/**
		 * Callback to indicate that the data source has found a result and is ready to be added to the display.
		 *
		 * @param mapLocations ({@link com.pelnenix.bearing.client.maps.model.location.LocationWrapperFactory.BaseLocation BaseLocation}
		 */
		public void onReceiveResults(BaseLocation... mapLocations);

		/**
		 * Callback used to indicate that the search has found no results.
		 */
		public void onNoResults();

		/**
		 * Callback to indicate that the task has no more results to add..
		 *
		 * @param hasQuery boolean used to indicate if a search query was included for this task.
		 */
		public void onNoMoreResults(boolean hasQuery);

		/**
		 * Callback used to indicate which location should be used as the current callout
		 * location.
		 *
		 * @param location ({@link com.pelnenix.bearing.client.maps.model.location.LocationWrapperFactory.BaseLocation BaseLocation}
		 *                 which is default callout location.
		 */
		public void setCurrentCalloutLocation(BaseLocation location);
	}


}
