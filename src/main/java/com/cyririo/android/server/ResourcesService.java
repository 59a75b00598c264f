/*
 * Loads the lookup lists and pictures that the task search, provisioning search and resource
 * screens need, and hands results back through Callback methods. A criteria load fires several
 * JSON requests at once. Each response is parsed into one of four shared list fields, and a
 * per-flow counter tracks how many have arrived. Once all are in, the lists go to the stored
 * callback and the fields are cleared. The task and provisioning flows share those list fields,
 * and a flag routes parse errors to the right flow. Single-request loads parse inside their own
 * listener and keep no state here, while picture downloads store decoded bitmaps in BitmapCache
 * keyed by resource type and a signed item id.
 */
package com.cyririo.android.server;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.errors.ApplicationException;
import com.cyririo.android.resources.model.Airline;
import com.cyririo.android.resources.model.AirplaneSection;
import com.cyririo.android.resources.model.MissionType;
import com.cyririo.android.resources.model.ProvisioningData;
import com.cyririo.android.resources.model.ResourceType;
import com.cyririo.android.resources.model.TaskResourceCombination;
import com.cyririo.android.resources.model.TaskType;
import com.cyririo.android.util.AsyncDownloadRequest;
import com.cyririo.android.util.AsyncRequestResponse;
import com.cyririo.android.util.AsyncRequestWithErrorListener;
import com.cyririo.android.util.BitmapCache;
import com.cyririo.android.util.JsonAsyncRequestWithError;
import com.cyririo.android.util.Log;
import com.cyririo.android.util.PreferencesHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;

public class ResourcesService {

	/**
	 * Class name used as the tag for every Log.d call below.
	 */
	private final String TAG = ResourcesService.class.getName();

	/**
	 * Every method is an empty default, so a caller overrides only the results it asked for. On
	 * success the lists are filled; on an HTTP failure the AsyncRequestResponse is passed with
	 * null lists; on a JSON parse failure the Throwable is passed with null lists.
	 */
	public static class Callback {
		/**
		 * The ServiceResult flag says whether the picture was found or downloaded; error is
		 * non-null only when the download itself failed.
		 */
		public void onResourcesPictureDownloaded(
				ServiceResult serviceResponse, Throwable error) {

		}

		public void onProvisioningSearchResult(
				ArrayList<MissionType> missionTypes,
				ArrayList<Airline> airlines,
				ArrayList<AirplaneSection> sections,
				AsyncRequestResponse errorResponse, Throwable error) {
		}

		public void onProvisioningItemsResult(
				ArrayList<ProvisioningData> provisioningItems,
				AsyncRequestResponse errorResponse, Throwable error) {
		}

		/**
		 * The response is passed here even on success, so callers should test the list, which is
		 * null on every failure path.
		 */
		public void onTaskSearchFilterResult(
				ArrayList<TaskResourceCombination> taskAndResourceCombinations,
				AsyncRequestResponse errorResponse, Throwable error) {
		}

		public void onTaskSearchResult(ArrayList<TaskType> taskTypes,
				ArrayList<MissionType> missionTypes,
				ArrayList<Airline> airlines,
				ArrayList<AirplaneSection> sections,
				AsyncRequestResponse errorResponse, Throwable error) {
		}
	}

	/**
	 * Stored because the four task-criteria responses arrive separately; nulled once the merged
	 * result is delivered.
	 */
	private Callback taskSearchCallback;
	/**
	 * Same role for the three provisioning-criteria responses.
	 */
	private Callback provisioningSearchCallback;

	/**
	 * Each request carries one of these tags, and the listener's onResult switches on it to pick
	 * the list that the response body fills.
	 */
	private final int TASK_TAG = 0;
	private final int AIRLINE_TAG = 1;
	private final int MISSION_TYPE_TAG = 2;
	private final int SECTION_TAG = 3;

	/**
	 * Responses handled so far in the task flow. It is reset to 0 when a load starts and delivers
	 * at 4; after a parse error it is set to -1 so later responses stop counting.
	 */
	private int loadedTaskSearchCriteria;
	/**
	 * Provisioning counterpart of the task counter, which delivers at 3 instead of 4.
	 */
	private int loadedProvisioningCriteria;

	/**
	 * True while a provisioning response is being parsed, so a parse error reaches that load.
	 */
	private boolean parsingProvisioningCriteria;

	/**
	 * Parsed lists shared by both flows between a response and the final callback; each
	 * add...Criteria method replaces its list whole, and delivery sets them back to null.
	 */
	private ArrayList<TaskType> taskTypes;
	private ArrayList<MissionType> missionTypes;
	private ArrayList<Airline> airlines;
	private ArrayList<AirplaneSection> airplaneSections;

	private Context mContext;

	/**
	 * Private, so the only instance is the one held by ResourcesServiceWrapper.
	 */
	private ResourcesService(Context context) {
		mContext = context;
	}

	public static ResourcesService getInstance() {
		return ResourcesServiceWrapper.INSTANCE;
	}

	/**
	 * Holder class: the JVM initialises it on the first getInstance call, so the single instance
	 * is created lazily, with the application context rather than an activity's.
	 */
	private static final class ResourcesServiceWrapper {

		public static final ResourcesService INSTANCE = new ResourcesService(
				CyriRioApplication.getInstance().getApplicationContext());
	}

	/**
	 * Handles the four task-search requests: the body is parsed by tag into a shared list, then
	 * the response is counted.
	 */
	private final class TaskSearchAsyncRequestListener implements
			AsyncRequestWithErrorListener {

		@Override
		public void onResult(AsyncRequestResponse response, Object tag) {
			Log.d(TAG, response.getMessage());
			// Clearing the flag before parsing sends any JSON error here to the task callback,
			// even if a provisioning load set it earlier.
			parsingProvisioningCriteria = false;
			switch ((Integer) tag) {
			case TASK_TAG:
				addTaskTypesCriteria(response.getMessage());
				break;
			case AIRLINE_TAG:
				addAirlineCriteria(response.getMessage());
				break;
			case MISSION_TYPE_TAG:
				addMissionTypeCriteria(response.getMessage());
				break;
			case SECTION_TAG:
				addSectionsCriteria(response.getMessage());
				break;
			}
			// Also runs after a parse error; the counter is then -1, so the call returns without
			// counting.
			completedLoadingAnotherCriteria();
		}

		@Override
		public void onErrorResult(AsyncRequestResponse response, Object tag) {
			Log.d(TAG, response.getMessage());
			taskSearchCallback.onTaskSearchResult(null, null, null, null,
					response, null);
		}

	}

	/**
	 * Same pattern for the three provisioning requests, routed to the provisioning counter and
	 * callback.
	 */
	private final class ProvisioningSearchAsyncRequestListener implements
			AsyncRequestWithErrorListener {

		@Override
		public void onResult(AsyncRequestResponse response, Object tag) {
			Log.d(TAG, response.getMessage());
			parsingProvisioningCriteria = true;
			switch ((Integer) tag) {
			// This flow never requests task types; a response with this tag would be skipped but
			// still counted.
			case TASK_TAG:
				break;
			case AIRLINE_TAG:
				addAirlineCriteria(response.getMessage());
				break;
			case MISSION_TYPE_TAG:
				addMissionTypeCriteria(response.getMessage());
				break;
			case SECTION_TAG:
				addSectionsCriteria(response.getMessage());
				break;
			}
			completedLoadingAnotherProvisioningCriteria();
		}

		@Override
		public void onErrorResult(AsyncRequestResponse response, Object tag) {
			Log.d(TAG, response.getMessage());
			provisioningSearchCallback.onProvisioningSearchResult(null, null,
					null, response, null);
		}

	}

	/**
	 * Operations required to show Advance Task Search Window
	 */

	public void getTaskSearchCriteria(Callback callback, String sessionId) {

		// The counter and callback are set before any request is executed, because each response
		// increments this counter and reads the callback.
		loadedTaskSearchCriteria = 0;
		taskSearchCallback = callback;

		HttpGet airlineGet = ServiceRequestCreator.ConfigurationService
				.createGetAirlinesRequest(sessionId);
		HttpGet taskTypeGet = ServiceRequestCreator.ConfigurationService
				.createGetTaskTypesRequest(sessionId);
		HttpGet sectionsGet = ServiceRequestCreator.ConfigurationService
				.createGetAirplaneSectionsRequest(sessionId);
		// Mission types are filtered by the job id stored in preferences; the other three requests
		// need only the session.
		HttpGet missionTypesGet = ServiceRequestCreator.ConfigurationService
				.createGetMissionTypesRequest(sessionId,
						PreferencesHelper.getCurrentJobId(mContext));

		// Each request gets its own listener instance, but all write to this service's shared
		// fields; only the tag tells them apart.
		JsonAsyncRequestWithError airlineRequestHandler = new JsonAsyncRequestWithError(
				mContext, "AirlinesRequest",
				new TaskSearchAsyncRequestListener(), AIRLINE_TAG);
		JsonAsyncRequestWithError missionTypeRequestHandler = new JsonAsyncRequestWithError(
				mContext, "MissionTypesRequest",
				new TaskSearchAsyncRequestListener(), MISSION_TYPE_TAG);
		JsonAsyncRequestWithError taskTypeRequestHandler = new JsonAsyncRequestWithError(
				mContext, "TaskTypesRequest",
				new TaskSearchAsyncRequestListener(), TASK_TAG);
		JsonAsyncRequestWithError sectionRequestHandler = new JsonAsyncRequestWithError(
				mContext, "SectionsRequest",
				new TaskSearchAsyncRequestListener(), SECTION_TAG);

		// The requests are independent, so responses may be handled in any order; completion
		// depends on the count reaching four, not on which request finishes last.
		airlineRequestHandler.execute(airlineGet);
		missionTypeRequestHandler.execute(missionTypesGet);
		taskTypeRequestHandler.execute(taskTypeGet);
		sectionRequestHandler.execute(sectionsGet);
	}

	public void getProvisioningSearchCriteria(Callback callback,
			String sessionId) {

		// Same setup as the task load, minus task types, so this load completes at three
		// responses.
		loadedProvisioningCriteria = 0;
		provisioningSearchCallback = callback;

		HttpGet airlineGet = ServiceRequestCreator.ConfigurationService
				.createGetAirlinesRequest(sessionId);
		HttpGet sectionsGet = ServiceRequestCreator.ConfigurationService
				.createGetAirplaneSectionsRequest(sessionId);
		HttpGet missionTypesGet = ServiceRequestCreator.ConfigurationService
				.createGetMissionTypesRequest(sessionId,
						PreferencesHelper.getCurrentJobId(mContext));

		JsonAsyncRequestWithError airlineRequestHandler = new JsonAsyncRequestWithError(
				mContext, "AirlinesRequest",
				new ProvisioningSearchAsyncRequestListener(), AIRLINE_TAG);
		JsonAsyncRequestWithError missionTypeRequestHandler = new JsonAsyncRequestWithError(
				mContext, "MissionTypesRequest",
				new ProvisioningSearchAsyncRequestListener(), MISSION_TYPE_TAG);
		JsonAsyncRequestWithError sectionRequestHandler = new JsonAsyncRequestWithError(
				mContext, "SectionsRequest",
				new ProvisioningSearchAsyncRequestListener(), SECTION_TAG);

		airlineRequestHandler.execute(airlineGet);
		missionTypeRequestHandler.execute(missionTypesGet);
		sectionRequestHandler.execute(sectionsGet);
	}

	/**
	 * Fetches the items for one mission type, airline and section, and parses them inside its own
	 * listener without touching the shared fields.
	 */
	public void getProvisioningItems(final Callback callback,
			String sessionId, int missionTypeId, int airlineId, int sectionId) {
		HttpGet itemsGet = ServiceRequestCreator.ConfigurationService.createGetProvisioningItems(
				sessionId, missionTypeId, airlineId, sectionId);

		(new JsonAsyncRequestWithError(mContext, "ProvisioningItemsRequest",
				new AsyncRequestWithErrorListener() {

					@Override
					public void onResult(AsyncRequestResponse response,
							Object tag) {
						try {
							// Each array element becomes one ProvisioningData, in array order; a
							// parse error anywhere drops the partial list and reports the
							// JSONException instead.
							JSONArray provisioningItemsJson = new JSONArray(
									response.getMessage());
							ArrayList<ProvisioningData> provisioningItems = new ArrayList<ProvisioningData>(
									provisioningItemsJson.length());
							for (int it = 0; it < provisioningItemsJson
									.length(); it++) {
								ProvisioningData item = new ProvisioningData(
										provisioningItemsJson.getJSONObject(it));
								provisioningItems.add(item);
							}
							callback.onProvisioningItemsResult(
									provisioningItems, null, null);
						} catch (JSONException e) {
							callback.onProvisioningItemsResult(null, null, e);
						}
					}

					@Override
					public void onErrorResult(AsyncRequestResponse response,
							Object tag) {
						// HTTP failure: the response goes out as errorResponse with a null list.
						callback.onProvisioningItemsResult(null, response, null);
					}
				})).execute(itemsGet);
	}

	/**
	 * Fetches the task and resource combinations used to filter the task search; each array
	 * element becomes one TaskResourceCombination.
	 */
	public void getTaskSearchFilters(final Callback callback, String sessionId) {

		HttpGet filtersGet = ServiceRequestCreator.ConfigurationService
				.createGetSearchTaskResourcesFilterValues(sessionId);

		(new JsonAsyncRequestWithError(mContext, "TaskSearchFilterRequest",
				new AsyncRequestWithErrorListener() {

					@Override
					public void onResult(AsyncRequestResponse response,
							Object tag) {
						try {
							JSONArray taskAndResourceCombinationsJsons = new JSONArray(
									response.getMessage());
							ArrayList<TaskResourceCombination> taskAndResourceCombinations = new ArrayList<TaskResourceCombination>(
									taskAndResourceCombinationsJsons.length());
							for (int it = 0; it < taskAndResourceCombinationsJsons
									.length(); it++) {
								TaskResourceCombination combination = new TaskResourceCombination(
										taskAndResourceCombinationsJsons
												.getJSONObject(it));
								taskAndResourceCombinations.add(combination);
							}
							// The response goes out with the list even on success, unlike the
							// provisioning-items result.
							callback.onTaskSearchFilterResult(
									taskAndResourceCombinations, response, null);
						} catch (JSONException e) {
							callback.onTaskSearchFilterResult(null, response, e);
						}
					}

					@Override
					public void onErrorResult(AsyncRequestResponse response,
							Object tag) {
						callback.onTaskSearchFilterResult(null, response, null);
					}
				})).execute(filtersGet);

	}

	/**
	 * Same parsing as getTaskSearchFilters but for the provisioning filter request; results still
	 * arrive through onTaskSearchFilterResult, so a caller must override that method.
	 */
	public void getProvisioningSearchFilters(final Callback callback,
			String sessionId) {

		HttpGet filtersGet = ServiceRequestCreator.ConfigurationService
				.createGetSearchProvisioningFilterValues(sessionId);

		(new JsonAsyncRequestWithError(mContext, "TaskSearchFilterRequest",
				new AsyncRequestWithErrorListener() {

					@Override
					public void onResult(AsyncRequestResponse response,
							Object tag) {
						try {
							JSONArray taskAndResourceCombinationsJsons = new JSONArray(
									response.getMessage());
							ArrayList<TaskResourceCombination> taskAndResourceCombinations = new ArrayList<TaskResourceCombination>(
									taskAndResourceCombinationsJsons.length());
							for (int it = 0; it < taskAndResourceCombinationsJsons
									.length(); it++) {
								TaskResourceCombination combination = new TaskResourceCombination(
										taskAndResourceCombinationsJsons
												.getJSONObject(it));
								taskAndResourceCombinations.add(combination);
							}
							callback.onTaskSearchFilterResult(
									taskAndResourceCombinations, response, null);
						} catch (JSONException e) {
							callback.onTaskSearchFilterResult(null, response, e);
						}
					}

					@Override
					public void onErrorResult(AsyncRequestResponse response,
							Object tag) {
						callback.onTaskSearchFilterResult(null, response, null);
					}
				})).execute(filtersGet);

	}

	/**
	 * Counts one task-criteria response and delivers the four lists on the fourth. Example:
	 * airlines, sections, task types and mission types arrive in that order; the counter goes 1,
	 * 2, 3, 4, and only the last call fires the callback.
	 */
	protected void completedLoadingAnotherCriteria() {
		// -1 marks a load already reported as failed; returning here keeps the callback from being
		// called a second time.
		if (this.loadedTaskSearchCriteria > -1)
			this.loadedTaskSearchCriteria++;
		else
			return;

		// When request types has finished
		if (this.loadedTaskSearchCriteria == 4) {
			taskSearchCallback.onTaskSearchResult(taskTypes, missionTypes,
					airlines, airplaneSections, null, null);
			// Nulling the lists and callback after delivery keeps the next load from seeing this
			// load's data and releases the caller's callback.
			taskTypes = null;
			missionTypes = null;
			airlines = null;
			airplaneSections = null;

			taskSearchCallback = null;
		}
	}

	/**
	 * Provisioning counterpart: three responses complete the load, and task types are not part of
	 * the result.
	 */
	public void completedLoadingAnotherProvisioningCriteria() {
		if (this.loadedProvisioningCriteria > -1)
			this.loadedProvisioningCriteria++;
		else
			return;

		// When request types has finished
		if (this.loadedProvisioningCriteria == 3) {
			provisioningSearchCallback.onProvisioningSearchResult(
					missionTypes, airlines, airplaneSections, null, null);
			airplaneSections = null;
			missionTypes = null;
			airlines = null;

			provisioningSearchCallback = null;
		}
	}

	/**
	 * Puts the task counter at the -1 sentinel that completedLoadingAnotherCriteria checks.
	 */
	private void cancelResult() {
		this.loadedTaskSearchCriteria = -1;
	}

	/**
	 * Sends a parse failure to whichever flow the flag names, and sets that flow's counter to -1
	 * so responses still to come are neither counted nor reported.
	 */
	private void reportCriteriaError(JSONException e) {
		if (parsingProvisioningCriteria) {
			this.loadedProvisioningCriteria = -1;
			provisioningSearchCallback.onProvisioningSearchResult(null, null,
					null, null, e);
		} else {
			cancelResult();
			taskSearchCallback.onTaskSearchResult(null, null, null, null,
					null, e);
		}
	}

	/**
	 * Replaces taskTypes with the parsed array, sorted by name ignoring case. Example: names
	 * cabin, Bar, apron end up as apron, Bar, cabin. On a JSON error the partly filled list stays
	 * in the field, but it is never delivered because the counter is now -1.
	 */
	protected void addTaskTypesCriteria(String encodedCriteria) {
		try {
			JSONArray taskTypesJson = new JSONArray(encodedCriteria);
			this.taskTypes = new ArrayList<TaskType>(taskTypesJson.length());
			for (int it = 0; it < taskTypesJson.length(); it++) {
				TaskType taskType = new TaskType(taskTypesJson.getJSONObject(it));
				this.taskTypes.add(taskType);
			}

			Collections.sort(this.taskTypes, new Comparator<TaskType>() {

				@Override
				public int compare(TaskType element1, TaskType element2) {
					return element1.name.compareToIgnoreCase(element2.name);
				}
			});
		} catch (JSONException e) {
			reportCriteriaError(e);
		}
	}

	/**
	 * Same parse-and-sort as for task types, filling airlines; both flows use it.
	 */
	protected void addAirlineCriteria(String encodedCriteria) {
		try {
			JSONArray airlinesJson = new JSONArray(encodedCriteria);
			this.airlines = new ArrayList<Airline>(airlinesJson.length());
			for (int it = 0; it < airlinesJson.length(); it++) {
				Airline airline = new Airline(airlinesJson.getJSONObject(it));
				this.airlines.add(airline);
			}

			Collections.sort(this.airlines, new Comparator<Airline>() {

				@Override
				public int compare(Airline element1, Airline element2) {
					return element1.name.compareToIgnoreCase(element2.name);
				}
			});
		} catch (JSONException e) {
			reportCriteriaError(e);
		}
	}

	/**
	 * Same parse-and-sort, filling airplaneSections for both flows.
	 */
	protected void addSectionsCriteria(String encodedCriteria) {
		try {
			JSONArray airplaneSectionsJson = new JSONArray(encodedCriteria);
			this.airplaneSections = new ArrayList<AirplaneSection>(
					airplaneSectionsJson.length());
			for (int it = 0; it < airplaneSectionsJson.length(); it++) {
				AirplaneSection section = new AirplaneSection(
						airplaneSectionsJson.getJSONObject(it));
				this.airplaneSections.add(section);
			}

			Collections.sort(this.airplaneSections,
					new Comparator<AirplaneSection>() {

						@Override
						public int compare(AirplaneSection element1,
								AirplaneSection element2) {
							return element1.name
									.compareToIgnoreCase(element2.name);
						}
					});
		} catch (JSONException e) {
			reportCriteriaError(e);
		}
	}

	/**
	 * Same parse-and-sort, filling missionTypes for both flows.
	 */
	protected void addMissionTypeCriteria(String encodedCriteria) {
		try {
			JSONArray missionTypesJson = new JSONArray(encodedCriteria);
			this.missionTypes = new ArrayList<MissionType>(missionTypesJson.length());
			for (int it = 0; it < missionTypesJson.length(); it++) {
				MissionType missionType = new MissionType(missionTypesJson.getJSONObject(it));
				this.missionTypes.add(missionType);
			}

			Collections.sort(this.missionTypes, new Comparator<MissionType>() {

				@Override
				public int compare(MissionType element1, MissionType element2) {
						return element1.name.compareToIgnoreCase(element2.name);
				}
			});
		} catch (JSONException e) {
			reportCriteriaError(e);
		}
	}

	public void downloadResourceImageSync(String sessionId,
			ResourceType selectedResource, final int itemId,
			final int airlineId, final int sectionId, final boolean isReplica)
			throws ApplicationException {
		// Replica pictures are keyed by the item id and others by its negation, so both kinds for
		// one item get separate cache entries: item 12 is key 12 as a replica and -12 otherwise.
		final int resourceId = isReplica ? itemId : itemId * -1;

		HttpGet imageGet = ServiceRequestCreator.ResourcesService
				.createGetResourcePictureRequest(sessionId, selectedResource,
						itemId, airlineId, sectionId, isReplica);
		// Only this request sets the session-update header, and it sets it to "false"; the
		// callback-based download does not set it.
		imageGet.setHeader(ServiceRequestCreator.UPDATE_SESSION_HEADER, "false");

		// onDownloadComplete is left empty because the bytes are taken from doRequest's return
		// value instead.
		AsyncDownloadRequest imageDownloader = new AsyncDownloadRequest(
				mContext) {

			@Override
			protected void onDownloadComplete(byte[] completeResponse) {
			}
		};
		byte[] bitmapResponse = imageDownloader.doRequest(imageGet);
		// Null means no bytes were obtained and raises an ApplicationException; an empty array is
		// not an error and simply leaves the cache untouched.
		if (bitmapResponse == null)
			throw new ApplicationException("Couldn't download the bitmap");
		if (bitmapResponse.length > 0) {
			Bitmap imageBitmap = BitmapFactory.decodeByteArray(bitmapResponse,
					0, bitmapResponse.length);
			// BitmapFactory returns null for bytes it cannot decode.
			if (imageBitmap == null)
				throw new ApplicationException("Couldn't decode the bitmap");
			else {
				// The key is the resource type ordinal plus the signed id, matching the lookup
				// that downloadResourceImage does first.
				BitmapCache.getResourcesCache(mContext).setBitmap(imageBitmap,
						selectedResource.ordinal(), resourceId);
			}
		}
	}

	/**
	 * Shows one resource item's picture in imageView. It uses the cache when it can; otherwise it
	 * downloads the picture, decodes it and caches it.
	 */
	public void downloadResourceImage(final Callback callback,
			String sessionId, final ResourceType resourceType,
			final int itemId, final int airlineId, final int sectionId,
			final boolean isReplica, final ImageView imageView) {

		final int resourceId = isReplica ? itemId : itemId * -1;

		final Bitmap cachedBitmap = BitmapCache.getResourcesCache(mContext)
				.getBitmap(resourceType.ordinal(), resourceId);
		// A cache hit sets the image and reports success right away on the calling thread, with no
		// request made.
		if (cachedBitmap != null) {
			imageView.setImageBitmap(cachedBitmap);
			callback.onResourcesPictureDownloaded(
					new ServiceResult(true, ""), null);
			return;
		}

		HttpGet imageGet = ServiceRequestCreator.ResourcesService
				.createGetResourcePictureRequest(sessionId, resourceType,
						itemId, airlineId, sectionId, isReplica);

		(new AsyncDownloadRequest(mContext) {

			@Override
			protected void onDownloadComplete(byte[] completeResponse) {
				// Success here depends only on whether bytes arrived; an empty body is reported as
				// failure with the message "Empty image", and nothing is shown.
				if (completeResponse.length == 0)
					callback.onResourcesPictureDownloaded(new ServiceResult(
							false, "Empty image"), null);
				else
					callback.onResourcesPictureDownloaded(
							new ServiceResult(true, ""), null);
			}

			@Override
			protected void doBackgroundWork(byte[] completeResponse)
					throws Exception {
				// An empty body skips decoding, so nothing is cached and the view keeps its
				// current image.
				if (completeResponse.length > 0) {
					final Bitmap imageBitmap = BitmapFactory.decodeByteArray(
							completeResponse, 0, completeResponse.length);
					// A failed decode throws, so nothing is cached or shown for bytes that are not
					// an image.
					if (imageBitmap == null)
						throw new Exception("Couldn't decode the bitmap");
					else {
						BitmapCache.getResourcesCache(ResourcesService.this.mContext).setBitmap(
								imageBitmap, resourceType.ordinal(), resourceId);
						// post queues setImageBitmap on the view's UI thread, where view changes
						// have to run.
						imageView.post(new Runnable() {

							@Override
							public void run() {
								imageView.setImageBitmap(imageBitmap);
							}
						});
					}
				}
			}

			@Override
			protected void onDownloadError(Throwable e) {
				// The throwable's message goes into the ServiceResult, and the throwable itself is
				// passed as error.
				callback.onResourcesPictureDownloaded(new ServiceResult(false,
						e.getMessage()), e);
			}
		}).execute(imageGet);
	}

}
