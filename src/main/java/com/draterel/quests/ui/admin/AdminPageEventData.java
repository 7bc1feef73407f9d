/*
 * Holds one decoded event from the admin UI pages as a flat set of public fields, one per key the
 * pages can send. The static CODEC links each key string to a setter that writes the matching
 * field and a getter that reads it back. The codec creates each instance through the no-argument
 * constructor and then assigns the values it carries. Handlers read the fields directly, and
 * getLocEdField gives bounds-checked access to the nine localization editor slots. A new input
 * needs both a field here and an addField entry whose key and value codec match what the page
 * sends.
 */
package com.draterel.quests.ui.admin;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * Event data received from the Admin UI pages.
 */
public class AdminPageEventData {

	/**
	 * Built once and shared by every use of this class. Each addField entry pairs a key with a
	 * value codec, a setter lambda and a getter lambda. Keys must match the page's keys exactly,
	 * including the leading '@' that most keys carry and that Tab, Button, Action and BrowseSelect
	 * lack. The value codec fixes the Java type of the field, so a key declared with Codec.INTEGER
	 * must write an Integer field. Changing a field's type therefore also means changing its codec
	 * entry here.
	 */
	public static final BuilderCodec<AdminPageEventData> CODEC = BuilderCodec.builder(
			AdminPageEventData.class, AdminPageEventData::new)
		// Button/action binding
		.addField(new KeyedCodec<>("Tab", Codec.STRING), (d, v) -> d.tab = v, d -> d.tab)
		.addField(new KeyedCodec<>("Button", Codec.STRING), (d, v) -> d.button = v, d -> d.button)
		.addField(new KeyedCodec<>("Action", Codec.STRING), (d, v) -> d.action = v, d -> d.action)
		// General settings
		.addField(new KeyedCodec<>("@Language", Codec.STRING), (d, v) -> d.language = v, d -> d.language)
		.addField(new KeyedCodec<>("@Timezone", Codec.STRING), (d, v) -> d.timezone = v, d -> d.timezone)
		.addField(new KeyedCodec<>("@SaveInterval", Codec.INTEGER), (d, v) -> d.saveInterval = v, d -> d.saveInterval)
		// Reset settings
		.addField(new KeyedCodec<>("@DailyCount", Codec.INTEGER), (d, v) -> d.dailyCount = v, d -> d.dailyCount)
		.addField(new KeyedCodec<>("@WeeklyCount", Codec.INTEGER), (d, v) -> d.weeklyCount = v, d -> d.weeklyCount)
		.addField(new KeyedCodec<>("@DailyResetTime", Codec.STRING), (d, v) -> d.dailyResetTime = v, d -> d.dailyResetTime)
		.addField(new KeyedCodec<>("@WeeklyResetDay", Codec.STRING), (d, v) -> d.weeklyResetDay = v, d -> d.weeklyResetDay)
		// Feature toggles
		.addField(new KeyedCodec<>("@Debug", Codec.BOOLEAN), (d, v) -> d.debug = v, d -> d.debug)
		.addField(new KeyedCodec<>("@TierEnabled", Codec.BOOLEAN), (d, v) -> d.tierEnabled = v, d -> d.tierEnabled)
		.addField(new KeyedCodec<>("@RerollEnabled", Codec.BOOLEAN), (d, v) -> d.rerollEnabled = v, d -> d.rerollEnabled)
		// Reroll settings
		.addField(new KeyedCodec<>("@FreeRerolls", Codec.INTEGER), (d, v) -> d.freeRerolls = v, d -> d.freeRerolls)
		.addField(new KeyedCodec<>("@RerollCost", Codec.INTEGER), (d, v) -> d.rerollCost = v, d -> d.rerollCost)
		.addField(new KeyedCodec<>("@MaxRerolls", Codec.INTEGER), (d, v) -> d.maxRerolls = v, d -> d.maxRerolls)
		.addField(new KeyedCodec<>("@AllowRerollStarted", Codec.BOOLEAN), (d, v) -> d.allowRerollStarted = v, d -> d.allowRerollStarted)
		// Streak toggles
		.addField(new KeyedCodec<>("@StreakEnabled", Codec.BOOLEAN), (d, v) -> d.streakEnabled = v, d -> d.streakEnabled)
		.addField(new KeyedCodec<>("@StreakCumulative", Codec.BOOLEAN), (d, v) -> d.streakCumulative = v, d -> d.streakCumulative)
		// Streak settings
		.addField(new KeyedCodec<>("@StreakGracePeriod", Codec.INTEGER), (d, v) -> d.streakGracePeriod = v, d -> d.streakGracePeriod)
		.addField(new KeyedCodec<>("@StreakGraceWindow", Codec.INTEGER), (d, v) -> d.streakGraceWindow = v, d -> d.streakGraceWindow)
		// Quest item settings
		.addField(new KeyedCodec<>("@QuestItemEnabled", Codec.BOOLEAN), (d, v) -> d.questItemEnabled = v, d -> d.questItemEnabled)
		.addField(new KeyedCodec<>("@QuestItemId", Codec.STRING), (d, v) -> d.questItemId = v, d -> d.questItemId)
		.addField(new KeyedCodec<>("@QuestItemSlot", Codec.INTEGER), (d, v) -> d.questItemSlot = v, d -> d.questItemSlot)
		.addField(new KeyedCodec<>("@GiveOnJoin", Codec.BOOLEAN), (d, v) -> d.giveOnJoin = v, d -> d.giveOnJoin)
		.addField(new KeyedCodec<>("@GiveDelay", Codec.INTEGER), (d, v) -> d.giveDelay = v, d -> d.giveDelay)
		// HUD settings
		.addField(new KeyedCodec<>("@HudEnabled", Codec.BOOLEAN), (d, v) -> d.hudEnabled = v, d -> d.hudEnabled)
		.addField(new KeyedCodec<>("@ShowOnJoin", Codec.BOOLEAN), (d, v) -> d.showOnJoin = v, d -> d.showOnJoin)
		.addField(new KeyedCodec<>("@HudPosition", Codec.STRING), (d, v) -> d.hudPosition = v, d -> d.hudPosition)
		.addField(new KeyedCodec<>("@MaxTracked", Codec.INTEGER), (d, v) -> d.maxTracked = v, d -> d.maxTracked)
		.addField(new KeyedCodec<>("@MaxDisplayedQuests", Codec.INTEGER), (d, v) -> d.maxDisplayedQuests = v, d -> d.maxDisplayedQuests)
		.addField(new KeyedCodec<>("@MaxDisplayedObjectives", Codec.INTEGER), (d, v) -> d.maxDisplayedObjectives = v, d -> d.maxDisplayedObjectives)
		.addField(new KeyedCodec<>("@AutoUntrack", Codec.BOOLEAN), (d, v) -> d.autoUntrack = v, d -> d.autoUntrack)
		.addField(new KeyedCodec<>("@DefaultShowEmptyState", Codec.BOOLEAN), (d, v) -> d.defaultShowEmptyState = v, d -> d.defaultShowEmptyState)
		// Notification settings
		.addField(new KeyedCodec<>("@NotifEnabled", Codec.BOOLEAN), (d, v) -> d.notifEnabled = v, d -> d.notifEnabled)
		.addField(new KeyedCodec<>("@NotifShowProgress", Codec.BOOLEAN), (d, v) -> d.notifShowProgress = v, d -> d.notifShowProgress)
		.addField(new KeyedCodec<>("@NotifProgressThreshold", Codec.INTEGER), (d, v) -> d.notifProgressThreshold = v, d -> d.notifProgressThreshold)
		.addField(new KeyedCodec<>("@NotifBroadcast", Codec.BOOLEAN), (d, v) -> d.notifBroadcast = v, d -> d.notifBroadcast)
		// Token settings
		.addField(new KeyedCodec<>("@RerollCostTokens", Codec.INTEGER), (d, v) -> d.rerollCostTokens = v, d -> d.rerollCostTokens)
		.addField(new KeyedCodec<>("@RerollCostGold", Codec.INTEGER), (d, v) -> d.rerollCostGold = v, d -> d.rerollCostGold)
		.addField(new KeyedCodec<>("@TokenEarnDaily", Codec.INTEGER), (d, v) -> d.tokenEarnDaily = v, d -> d.tokenEarnDaily)
		.addField(new KeyedCodec<>("@TokenEarnAllDailies", Codec.INTEGER), (d, v) -> d.tokenEarnAllDailies = v, d -> d.tokenEarnAllDailies)
		.addField(new KeyedCodec<>("@TokenEarnWeekly", Codec.INTEGER), (d, v) -> d.tokenEarnWeekly = v, d -> d.tokenEarnWeekly)
		.addField(new KeyedCodec<>("@TokenEarnStreakBronze", Codec.INTEGER), (d, v) -> d.tokenEarnStreakBronze = v, d -> d.tokenEarnStreakBronze)
		.addField(new KeyedCodec<>("@TokenEarnStreakSilver", Codec.INTEGER), (d, v) -> d.tokenEarnStreakSilver = v, d -> d.tokenEarnStreakSilver)
		.addField(new KeyedCodec<>("@TokenEarnStreakGold", Codec.INTEGER), (d, v) -> d.tokenEarnStreakGold = v, d -> d.tokenEarnStreakGold)
		.addField(new KeyedCodec<>("@TokenEarnStreakPlatinum", Codec.INTEGER), (d, v) -> d.tokenEarnStreakPlatinum = v, d -> d.tokenEarnStreakPlatinum)
		// Quest filter
		.addField(new KeyedCodec<>("@QuestTypeFilter", Codec.STRING), (d, v) -> d.questTypeFilterValue = v, d -> d.questTypeFilterValue)
		// Content view selector
		.addField(new KeyedCodec<>("@ContentView", Codec.STRING), (d, v) -> d.contentViewValue = v, d -> d.contentViewValue)
		// Quest Edit Modal fields
		.addField(new KeyedCodec<>("@QuestEditId", Codec.STRING), (d, v) -> d.questEditId = v, d -> d.questEditId)
		.addField(new KeyedCodec<>("@QuestEditType", Codec.STRING), (d, v) -> d.questEditType = v, d -> d.questEditType)
		.addField(new KeyedCodec<>("@QuestEditCategory", Codec.STRING), (d, v) -> d.questEditCategory = v, d -> d.questEditCategory)
		.addField(new KeyedCodec<>("@QuestEditDifficulty", Codec.STRING), (d, v) -> d.questEditDifficulty = v, d -> d.questEditDifficulty)
		.addField(new KeyedCodec<>("@QuestEditTier", Codec.STRING), (d, v) -> d.questEditTier = v, d -> d.questEditTier)
		.addField(new KeyedCodec<>("@QuestEditIcon", Codec.STRING), (d, v) -> d.questEditIcon = v, d -> d.questEditIcon)
		// Loc Editor fields (9 slots)
		.addField(new KeyedCodec<>("@LocEdField0", Codec.STRING), (d, v) -> d.locEdFields[0] = v, d -> d.locEdFields[0])
		.addField(new KeyedCodec<>("@LocEdField1", Codec.STRING), (d, v) -> d.locEdFields[1] = v, d -> d.locEdFields[1])
		.addField(new KeyedCodec<>("@LocEdField2", Codec.STRING), (d, v) -> d.locEdFields[2] = v, d -> d.locEdFields[2])
		.addField(new KeyedCodec<>("@LocEdField3", Codec.STRING), (d, v) -> d.locEdFields[3] = v, d -> d.locEdFields[3])
		.addField(new KeyedCodec<>("@LocEdField4", Codec.STRING), (d, v) -> d.locEdFields[4] = v, d -> d.locEdFields[4])
		.addField(new KeyedCodec<>("@LocEdField5", Codec.STRING), (d, v) -> d.locEdFields[5] = v, d -> d.locEdFields[5])
		.addField(new KeyedCodec<>("@LocEdField6", Codec.STRING), (d, v) -> d.locEdFields[6] = v, d -> d.locEdFields[6])
		.addField(new KeyedCodec<>("@LocEdField7", Codec.STRING), (d, v) -> d.locEdFields[7] = v, d -> d.locEdFields[7])
		.addField(new KeyedCodec<>("@LocEdField8", Codec.STRING), (d, v) -> d.locEdFields[8] = v, d -> d.locEdFields[8])
		// Chapter filter (Quest Browser)
		.addField(new KeyedCodec<>("@ChapterFilterValue", Codec.STRING), (d, v) -> d.chapterFilterValue = v, d -> d.chapterFilterValue)
		// Quest Edit - Extended fields
		.addField(new KeyedCodec<>("@QuestEditChapter", Codec.STRING), (d, v) -> d.questEditChapter = v, d -> d.questEditChapter)
		.addField(new KeyedCodec<>("@QuestEditPrevQuest", Codec.STRING), (d, v) -> d.questEditPrevQuest = v, d -> d.questEditPrevQuest)
		.addField(new KeyedCodec<>("@QuestEditSetsFact", Codec.STRING), (d, v) -> d.questEditSetsFact = v, d -> d.questEditSetsFact)
		// Quest Edit - Trigger fields
		.addField(new KeyedCodec<>("@QuestEditTriggerType", Codec.STRING), (d, v) -> d.questEditTriggerType = v, d -> d.questEditTriggerType)
		.addField(new KeyedCodec<>("@QuestEditTriggerZone", Codec.STRING), (d, v) -> d.questEditTriggerZone = v, d -> d.questEditTriggerZone)
		.addField(new KeyedCodec<>("@QuestEditTriggerNpc", Codec.STRING), (d, v) -> d.questEditTriggerNpc = v, d -> d.questEditTriggerNpc)
		.addField(new KeyedCodec<>("@QuestEditTriggerItem", Codec.STRING), (d, v) -> d.questEditTriggerItem = v, d -> d.questEditTriggerItem)
		.addField(new KeyedCodec<>("@QuestEditTriggerQuest", Codec.STRING), (d, v) -> d.questEditTriggerQuest = v, d -> d.questEditTriggerQuest)
		.addField(new KeyedCodec<>("@QuestEditTriggerCondition", Codec.STRING), (d, v) -> d.questEditTriggerCondition = v, d -> d.questEditTriggerCondition)
		// Quest Edit - Prerequisite fields
		.addField(new KeyedCodec<>("@QuestEditPrereqQuests", Codec.STRING), (d, v) -> d.questEditPrereqQuests = v, d -> d.questEditPrereqQuests)
		.addField(new KeyedCodec<>("@QuestEditPrereqFacts", Codec.STRING), (d, v) -> d.questEditPrereqFacts = v, d -> d.questEditPrereqFacts)
		// Tier Edit Modal fields
		.addField(new KeyedCodec<>("@TierEditId", Codec.STRING), (d, v) -> d.tierEditId = v, d -> d.tierEditId)
		.addField(new KeyedCodec<>("@TierEditName", Codec.STRING), (d, v) -> d.tierEditName = v, d -> d.tierEditName)
		.addField(new KeyedCodec<>("@TierEditColor", Codec.STRING), (d, v) -> d.tierEditColor = v, d -> d.tierEditColor)
		.addField(new KeyedCodec<>("@TierEditDifficulty", Codec.STRING), (d, v) -> d.tierEditDifficulty = v, d -> d.tierEditDifficulty)
		.addField(new KeyedCodec<>("@TierEditWeight", Codec.INTEGER), (d, v) -> d.tierEditWeight = v, d -> d.tierEditWeight)
		.addField(new KeyedCodec<>("@TierEditMultiplier", Codec.INTEGER), (d, v) -> d.tierEditMultiplier = v, d -> d.tierEditMultiplier)
		// Objective Editor fields
		.addField(new KeyedCodec<>("@ObjTargetValue", Codec.STRING), (d, v) -> d.objTargetValue = v, d -> d.objTargetValue)
		.addField(new KeyedCodec<>("@ObjCount", Codec.INTEGER), (d, v) -> d.objCount = v, d -> d.objCount)
		// Rewards fields
		.addField(new KeyedCodec<>("@RewardAmount", Codec.INTEGER), (d, v) -> d.rewardAmount = v, d -> d.rewardAmount)
		.addField(new KeyedCodec<>("@RewardValue", Codec.STRING), (d, v) -> d.rewardValue = v, d -> d.rewardValue)
		// Quest Editor - objective and reward type fields
		.addField(new KeyedCodec<>("@ObjTypeValue", Codec.STRING), (d, v) -> d.objTypeValue = v, d -> d.objTypeValue)
		.addField(new KeyedCodec<>("@ObjModeValue", Codec.STRING), (d, v) -> d.objModeValue = v, d -> d.objModeValue)
		.addField(new KeyedCodec<>("@RewTypeValue", Codec.STRING), (d, v) -> d.rewTypeValue = v, d -> d.rewTypeValue)
		// Browse tab fields
		.addField(new KeyedCodec<>("@BrowseSearch", Codec.STRING), (d, v) -> d.browseSearch = v, d -> d.browseSearch)
		.addField(new KeyedCodec<>("@BrowseFilterValue", Codec.STRING), (d, v) -> d.browseFilterValue = v, d -> d.browseFilterValue)
		.addField(new KeyedCodec<>("BrowseSelect", Codec.STRING), (d, v) -> d.browseSelect = v, d -> d.browseSelect)
		// Stats tab fields
		.addField(new KeyedCodec<>("@StatsFilter", Codec.STRING), (d, v) -> d.statsFilter = v, d -> d.statsFilter)
		.addField(new KeyedCodec<>("@StatsSort", Codec.STRING), (d, v) -> d.statsSort = v, d -> d.statsSort)
		// Chapter Edit Modal fields
		.addField(new KeyedCodec<>("@ChEditId", Codec.STRING), (d, v) -> d.chEditId = v, d -> d.chEditId)
		.addField(new KeyedCodec<>("@ChEditCategory", Codec.STRING), (d, v) -> d.chEditCategory = v, d -> d.chEditCategory)
		.addField(new KeyedCodec<>("@ChEditOrder", Codec.INTEGER), (d, v) -> d.chEditOrder = v, d -> d.chEditOrder)
		.addField(new KeyedCodec<>("@ChEditHidden", Codec.BOOLEAN), (d, v) -> d.chEditHidden = v, d -> d.chEditHidden)
		.addField(new KeyedCodec<>("@ChEditUnlockCondition", Codec.STRING), (d, v) -> d.chEditUnlockCondition = v, d -> d.chEditUnlockCondition)
		.addField(new KeyedCodec<>("@ChEditRequiredChapters", Codec.STRING), (d, v) -> d.chEditRequiredChapters = v, d -> d.chEditRequiredChapters)
		.addField(new KeyedCodec<>("@ChEditSetsFact", Codec.STRING), (d, v) -> d.chEditSetsFact = v, d -> d.chEditSetsFact)
		// Chapter editor - add quest field
		.addField(new KeyedCodec<>("@ChAddQuestId", Codec.STRING), (d, v) -> d.chAddQuestId = v, d -> d.chAddQuestId)
		// Advanced UI settings
		.addField(new KeyedCodec<>("@UseCustomContent", Codec.BOOLEAN), (d, v) -> d.useCustomContent = v, d -> d.useCustomContent)
		.addField(new KeyedCodec<>("@PositionPreset", Codec.STRING), (d, v) -> d.positionPreset = v, d -> d.positionPreset)
		// Block Tracker settings
		.addField(new KeyedCodec<>("@BlockTrackerEnabled", Codec.BOOLEAN), (d, v) -> d.blockTrackerEnabled = v, d -> d.blockTrackerEnabled)
		.addField(new KeyedCodec<>("@BlockTrackerExpiry", Codec.INTEGER), (d, v) -> d.blockTrackerExpiry = v, d -> d.blockTrackerExpiry)
		// Quest Browser filters
		.addField(new KeyedCodec<>("@QuestSearch", Codec.STRING), (d, v) -> d.questSearch = v, d -> d.questSearch)
		.addField(new KeyedCodec<>("@QuestSourceFilter", Codec.STRING), (d, v) -> d.questSourceFilter = v, d -> d.questSourceFilter)
		// Chapter search
		.addField(new KeyedCodec<>("@ChapterSearch", Codec.STRING), (d, v) -> d.chapterSearch = v, d -> d.chapterSearch)
		// Milestone edit modal
		.addField(new KeyedCodec<>("@MilestoneEditDays", Codec.INTEGER), (d, v) -> d.milestoneEditDays = v, d -> d.milestoneEditDays)
		.addField(new KeyedCodec<>("@MilestoneEditLootbag", Codec.STRING), (d, v) -> d.milestoneEditLootbag = v, d -> d.milestoneEditLootbag)
		.addField(new KeyedCodec<>("@MilestoneEditTier", Codec.STRING), (d, v) -> d.milestoneEditTier = v, d -> d.milestoneEditTier)
		// Economy settings
		.addField(new KeyedCodec<>("@EconomyProvider", Codec.STRING), (d, v) -> d.economyProvider = v, d -> d.economyProvider)
		.addField(new KeyedCodec<>("@PrimaryCurrency", Codec.STRING), (d, v) -> d.primaryCurrency = v, d -> d.primaryCurrency)
		.addField(new KeyedCodec<>("@AlternativeCurrency", Codec.STRING), (d, v) -> d.alternativeCurrency = v, d -> d.alternativeCurrency)
		// Language management
		.addField(new KeyedCodec<>("@AddLanguageCode", Codec.STRING), (d, v) -> d.addLanguageCode = v, d -> d.addLanguageCode)
		// NPC Dialog Browser
		.addField(new KeyedCodec<>("@NpcDialogNewId", Codec.STRING), (d, v) -> d.npcDialogNewId = v, d -> d.npcDialogNewId)
		.build();

	// Button/action binding
	public String tab;
	/**
	 * Tab, Button and Action are plain Strings and stay null unless the codec's setter assigns
	 * them.
	 */
	public String button;
	/**
	 * Since any event may leave this unset, compare with the literal on the left, as in
	 * "Save".equals(action), or null-check first.
	 */
	public String action;
	// General settings
	public String language;
	public String timezone;
	/**
	 * Boxed Integer rather than int, so a value the codec never set reads as null instead of 0.
	 * Unboxing it straight into an int throws NullPointerException in that case.
	 */
	public Integer saveInterval;
	// Reset settings
	public Integer dailyCount;
	/**
	 * Same boxing rule as saveInterval: null means the codec did not fill the field, which is
	 * different from an explicit 0.
	 */
	public Integer weeklyCount;
	/**
	 * Kept as the raw text the page sent. This class does no parsing or range checking, so format
	 * errors only show up where the value is read.
	 */
	public String dailyResetTime;
	/**
	 * Also raw text. Any mapping to a day value happens outside this class.
	 */
	public String weeklyResetDay;
	// Feature toggles
	public Boolean debug;
	/**
	 * Boolean, not boolean, so a field can be true, false or null. A bare if (data.tierEnabled)
	 * throws when it is null; Boolean.TRUE.equals(...) avoids that.
	 */
	public Boolean tierEnabled;
	/**
	 * Follows the same three-state Boolean rule as tierEnabled.
	 */
	public Boolean rerollEnabled;
	// Reroll settings
	public Integer freeRerolls;
	/**
	 * This field and the separate rerollCostTokens and rerollCostGold fields come from three
	 * distinct keys. A handler must read the one that belongs to the page that sent the event.
	 */
	public Integer rerollCost;
	/**
	 * No bounds are enforced here: negative or zero values pass through unchanged.
	 */
	public Integer maxRerolls;
	/**
	 * Nullable Boolean, read like the feature toggles above.
	 */
	public Boolean allowRerollStarted;
	// Streak toggles
	public Boolean streakEnabled;
	public Boolean streakCumulative;
	// Streak settings
	public Integer streakGracePeriod;
	public Integer streakGraceWindow;
	// Quest item settings
	public Boolean questItemEnabled;
	/**
	 * Raw identifier string, passed through unchanged.
	 */
	public String questItemId;
	/**
	 * Integer slot number with no range check here. Validation belongs to the code that uses it.
	 */
	public Integer questItemSlot;
	/**
	 * Three-state Boolean; null means the codec did not set it.
	 */
	public Boolean giveOnJoin;
	/**
	 * Nullable Integer; unboxing it directly throws when the key was absent.
	 */
	public Integer giveDelay;
	// HUD settings
	public Boolean hudEnabled;
	/**
	 * Like every HUD toggle in this group, a nullable Boolean.
	 */
	public Boolean showOnJoin;
	/**
	 * Free-form String rather than an enum, so any text the page sends is accepted.
	 */
	public String hudPosition;
	/**
	 * No range check, so 0 or negative counts reach handlers unchanged.
	 */
	public Integer maxTracked;
	/**
	 * Decoded independently of maxTracked; this class keeps no relation between the two.
	 */
	public Integer maxDisplayedQuests;
	/**
	 * Nullable Integer with no range check.
	 */
	public Integer maxDisplayedObjectives;
	/**
	 * Nullable Boolean.
	 */
	public Boolean autoUntrack;
	/**
	 * Nullable Boolean.
	 */
	public Boolean defaultShowEmptyState;
	// Notification settings
	public Boolean notifEnabled;
	public Boolean notifShowProgress;
	/**
	 * Integer threshold passed through with no range check.
	 */
	public Integer notifProgressThreshold;
	/**
	 * Nullable Boolean.
	 */
	public Boolean notifBroadcast;
	// Token settings
	public Integer rerollCostTokens;
	public Integer rerollCostGold;
	/**
	 * Each token amount in this group is a nullable Integer set only by its own key.
	 */
	public Integer tokenEarnDaily;
	public Integer tokenEarnAllDailies;
	/**
	 * Nullable Integer.
	 */
	public Integer tokenEarnWeekly;
	/**
	 * The four streak fields, bronze through platinum, map one-to-one to four separate keys.
	 * Adding a level needs a new field and a new codec entry.
	 */
	public Integer tokenEarnStreakBronze;
	/**
	 * Nullable Integer.
	 */
	public Integer tokenEarnStreakSilver;
	/**
	 * Nullable Integer.
	 */
	public Integer tokenEarnStreakGold;
	/**
	 * Nullable Integer.
	 */
	public Integer tokenEarnStreakPlatinum;
	// Quest filter
	public String questTypeFilterValue;
	// Content view selector
	public String contentViewValue;
	// Quest Edit Modal fields
	public String questEditId;
	/**
	 * Quest edit fields are all Strings here, even difficulty and tier, so any conversion happens
	 * in the handler.
	 */
	public String questEditType;
	/**
	 * Raw String from the quest edit modal.
	 */
	public String questEditCategory;
	/**
	 * A String here, not a number, so parsing falls to the reader.
	 */
	public String questEditDifficulty;
	/**
	 * Also a String; this class does not look the tier up.
	 */
	public String questEditTier;
	/**
	 * Raw String.
	 */
	public String questEditIcon;
	// Loc Editor fields (9 slots)
	public String[] locEdFields = new String[9];
	// Chapter filter
	public String chapterFilterValue;
	// Quest Edit - Extended fields
	public String questEditChapter;
	public String questEditPrevQuest;
	/**
	 * Raw String.
	 */
	public String questEditSetsFact;
	// Quest Edit - Trigger fields
	public String questEditTriggerType;
	/**
	 * All six trigger values are separate Strings. The class does not check them against the
	 * selected trigger type.
	 */
	public String questEditTriggerZone;
	/**
	 * Raw String.
	 */
	public String questEditTriggerNpc;
	/**
	 * Raw String.
	 */
	public String questEditTriggerItem;
	/**
	 * Raw String.
	 */
	public String questEditTriggerQuest;
	/**
	 * Raw String.
	 */
	public String questEditTriggerCondition;
	// Quest Edit - Prerequisite fields
	public String questEditPrereqQuests;
	/**
	 * A single String like questEditPrereqQuests. Any splitting into several entries is left to
	 * the reader.
	 */
	public String questEditPrereqFacts;
	// Tier Edit Modal fields
	public String tierEditId;
	/**
	 * Tier edit fields from the tier edit modal, read raw.
	 */
	public String tierEditName;
	/**
	 * Raw String with no format check here.
	 */
	public String tierEditColor;
	/**
	 * A String, unlike the Integer weight and multiplier below it.
	 */
	public String tierEditDifficulty;
	/**
	 * Decoded with Codec.INTEGER, so the field must stay Integer to match the setter lambda.
	 */
	public Integer tierEditWeight;
	/**
	 * Integer, so only whole numbers can be carried by this key.
	 */
	public Integer tierEditMultiplier;
	// Objective Editor
	public String objTypeValue;
	/**
	 * objTypeValue and objModeValue are registered in the codec after the reward fields. Their
	 * place in this list is not their place in the codec chain.
	 */
	public String objModeValue;
	public String objTargetValue;
	/**
	 * Nullable Integer, so unboxing it needs a null check.
	 */
	public Integer objCount;
	// Reward Editor
	public String rewTypeValue;
	/**
	 * rewTypeValue comes from the later type-field codec group, while rewardAmount and rewardValue
	 * come from the rewards group.
	 */
	public Integer rewardAmount;
	/**
	 * Raw String.
	 */
	public String rewardValue;
	// Browse tab
	public String browseSearch;
	public String browseFilterValue;
	/**
	 * Filled from the key BrowseSelect, which has no '@' prefix unlike the other browse keys. Any
	 * rename on either side must keep that difference.
	 */
	public String browseSelect;
	// Stats tab
	public String statsFilter;
	public String statsSort;
	// Chapter Edit Modal fields
	public String chEditId;
	public String chEditCategory;
	public Integer chEditOrder;
	/**
	 * Nullable Boolean.
	 */
	public Boolean chEditHidden;
	/**
	 * Raw String.
	 */
	public String chEditUnlockCondition;
	/**
	 * A single String. Splitting into several chapter ids, if needed, is up to the reader.
	 */
	public String chEditRequiredChapters;
	/**
	 * Separate from questEditSetsFact, since each has its own key.
	 */
	public String chEditSetsFact;
	// Chapter editor - add quest field
	public String chAddQuestId;
	// Advanced UI settings
	public Boolean useCustomContent;
	public String positionPreset;
	// Block Tracker settings
	public Boolean blockTrackerEnabled;
	/**
	 * Nullable Integer with no range check; zero or negative values pass through.
	 */
	public Integer blockTrackerExpiry;
	// Quest Browser filters
	public String questSearch;
	public String questSourceFilter;
	// Chapter search
	public String chapterSearch;
	// Milestone edit modal
	public Integer milestoneEditDays;
	/**
	 * milestoneEditDays above is an Integer, while this field and the tier below are Strings.
	 */
	public String milestoneEditLootbag;
	/**
	 * Raw String.
	 */
	public String milestoneEditTier;
	// Economy settings
	public String economyProvider;
	/**
	 * Raw String.
	 */
	public String primaryCurrency;
	public String alternativeCurrency;
	// Language management
	public String addLanguageCode;
	// NPC Dialog Browser
	public String npcDialogNewId;

	/**
	 * Returns the slot at index, or null when index falls outside 0 to locEdFields.length - 1. For
	 * example, index 8 reads the last slot, while 9 or -1 returns null instead of throwing. A null
	 * result can also mean the slot was in range but the codec never filled it. The codec setters
	 * write indices 0 to 8 into this array, so it must keep at least nine elements.
	 */
	public String getLocEdField(int index) {
		return (index >= 0 && index < locEdFields.length) ? locEdFields[index] : null;
	}
}
