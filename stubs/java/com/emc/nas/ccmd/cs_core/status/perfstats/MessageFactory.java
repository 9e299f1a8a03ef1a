package com.emc.nas.ccmd.cs_core.status.perfstats;

import com.emc.nas.ccmd.common.Message;
import com.emc.nas.ccmd.common.MessageInstanceInterface;

/** Stand-in for the message library, which can't be had here: the statistics commands' status messages. */
public class MessageFactory {

    private static final long BASE = 13690208256L;

    private static MessageInstanceInterface make(int severity, int n, String brief, String action, Object... nameValues) {
        return new Message(severity, BASE + n, brief, action, nameValues);
    }

    private static MessageInstanceInterface error(int n, String brief, String action, Object... nameValues) {
        return make(Message.ERROR, n, brief, action, nameValues);
    }

    private static MessageInstanceInterface warning(int n, String brief, String action, Object... nameValues) {
        return make(Message.WARNING, n, brief, action, nameValues);
    }

    public static MessageInstanceInterface makeCriticalBdbNotExist() {
        return make(Message.CRITICAL, 1, "The statistics group database does not exist.",
                "Recover the database with nas_stats -database -recover.");
    }

    public static MessageInstanceInterface makeErrorAmbiguousShortHandOption(String option) {
        return error(2, "The option {option} is ambiguous.", "Give more letters of the option.", "option", option);
    }

    public static MessageInstanceInterface makeErrorBdbCorrupt() {
        return error(3, "The statistics group database is corrupted.",
                "Recover the database with nas_stats -database -recover.");
    }

    public static MessageInstanceInterface makeErrorBdbExist() {
        return error(4, "The statistics group database already exists.", "Use the existing database.");
    }

    public static MessageInstanceInterface makeErrorCreateFileFailed(String fileName) {
        return error(5, "Unable to create the file {fileName}.", "Check the path and its permissions.",
                "fileName", fileName);
    }

    public static MessageInstanceInterface makeErrorDeleteStatmonServiceConfig(String dm) {
        return error(6, "The statmonService settings of {dm} cannot be deleted: they are not configured.",
                "Check the statmonService settings with -service -status.", "dm", dm);
    }

    public static MessageInstanceInterface makeErrorDuplicateOption(String option) {
        return error(7, "The option {option} is given more than once.", "Give each option once.", "option", option);
    }

    public static MessageInstanceInterface makeErrorDuplicateStatSet(String statSet) {
        return error(8, "The statistic set {statSet} is given more than once.", "Give each statistic set once.",
                "statSet", statSet);
    }

    public static MessageInstanceInterface makeErrorFileWritePermission(String path) {
        return error(9, "No permission to write the file {path}.", "Choose a file you may write.", "path", path);
    }

    public static MessageInstanceInterface makeErrorIncompatibleDMVersion(String dm) {
        return error(10, "The Data Mover {dm} does not support the statmonService command.",
                "Upgrade the Data Mover's software.", "dm", dm);
    }

    public static MessageInstanceInterface makeErrorInvalidArgument(String option) {
        return error(11, "Invalid argument for the option {option}.", "See the usage for the valid values.",
                "option", option);
    }

    public static MessageInstanceInterface makeErrorInvalidEsetLines(String context) {
        return error(12, "Invalid -lines value for {context}: give a number from 1 to 256.",
                "Give a number of lines from 1 to 256.", "context", context);
    }

    public static MessageInstanceInterface makeErrorInvalidMover(String dm) {
        return error(13, "{dm} is not a valid Data Mover name.", "Give the name of a Data Mover.", "dm", dm);
    }

    public static MessageInstanceInterface makeErrorInvalidMoverStatus(String dm) {
        return error(14, "The Data Mover {dm} is not online.", "Bring the Data Mover online.", "dm", dm);
    }

    public static MessageInstanceInterface makeErrorInvalidMoverVersion(String dm, String version, String minVersion) {
        return error(15, "The Data Mover {dm} runs version {version}; version {minVersion} or later is needed.",
                "Upgrade the Data Mover's software.", "dm", dm, "version", version, "minVersion", minVersion);
    }

    public static MessageInstanceInterface makeErrorInvalidNasQueryResults(String queryName) {
        return error(16, "The results of the {queryName} query are not valid.", "Check the control station.",
                "queryName", queryName);
    }

    public static MessageInstanceInterface makeErrorInvalidSort(String validFields, String context) {
        return error(17, "Invalid -sort field for {context}. Valid fields: {validFields}.",
                "Sort on one of the valid fields.", "validFields", validFields, "context", context);
    }

    public static MessageInstanceInterface makeErrorInvalidStatGroupName(String name) {
        return error(18, "{name} is not a valid statistics group name.",
                "Use a name that is not a statistic path and does not end in -std.", "name", name);
    }

    public static MessageInstanceInterface makeErrorInvalidStatmonProtocol(String dm, String actualVersion, String expectedVersion) {
        return error(19, "The statmonService of {dm} speaks protocol version {actualVersion}; version {expectedVersion} is expected.",
                "Upgrade the Data Mover's software.", "dm", dm, "actualVersion", actualVersion,
                "expectedVersion", expectedVersion);
    }

    public static MessageInstanceInterface makeErrorInvalidStatmonServiceConfig(String dm) {
        return error(20, "The statmonService port configured for {dm} is not valid.",
                "Start the service again with a valid -port.", "dm", dm);
    }

    public static MessageInstanceInterface makeErrorMaxDbSize() {
        return error(21, "The statistics group database has reached its maximum size.",
                "Delete statistics groups that are no longer needed.");
    }

    public static MessageInstanceInterface makeErrorMissingArgument(String option, String extra) {
        return error(22, "The option {option} is missing its argument.{extra}", "See the usage.",
                "option", option, "extra", extra);
    }

    public static MessageInstanceInterface makeErrorMonOptsForDuplicateStat(String tableName) {
        return error(23, "The table {tableName} is given twice with different -sort, -order or -lines options.",
                "Give the same table options each time.", "tableName", tableName);
    }

    public static MessageInstanceInterface makeErrorMoverConnectFailed(String host) {
        return error(24, "Unable to connect to the statmonService on {host}.",
                "Check that the statmonService is running with -service -status.", "host", host);
    }

    public static MessageInstanceInterface makeErrorMoverLostContact(String dm) {
        return error(25, "Lost contact with the Data Mover {dm}.", "Check the Data Mover and try again.", "dm", dm);
    }

    public static MessageInstanceInterface makeErrorMutuallyExclusiveOptions(String options) {
        return error(26, "The options {options} are mutually exclusive.", "Give only one of them.", "options", options);
    }

    public static MessageInstanceInterface makeErrorNameNotFound(String name) {
        return error(27, "The name {name} is not found.", "Check the element names with -info.", "name", name);
    }

    public static MessageInstanceInterface makeErrorNasDbNotDefined() {
        return error(28, "The NAS_DB environment variable is not defined.", "Set NAS_DB to the control station's database folder.");
    }

    public static MessageInstanceInterface makeErrorNoAccuTypeSupportForEtrace() {
        return error(29, "The accu data type is not supported for element trace statistics.",
                "Use -type rate or diff.");
    }

    public static MessageInstanceInterface makeErrorNoDMAvail() {
        return error(30, "No Data Mover is available to check the statistics.",
                "Bring a Data Mover online with its statmonService running.");
    }

    public static MessageInstanceInterface makeErrorNoSortableFields(String context) {
        return error(31, "{context} has no field to sort on.", "Leave out -sort.", "context", context);
    }

    public static MessageInstanceInterface makeErrorSelfNestedSG() {
        return error(32, "A statistics group cannot contain itself.", "Remove the group from its own members.");
    }

    public static MessageInstanceInterface makeErrorStandbyMover(String dm) {
        return error(33, "{dm} is a standby Data Mover.", "Give a primary Data Mover.", "dm", dm);
    }

    public static MessageInstanceInterface makeErrorStatGroupExist(String name) {
        return error(34, "The statistics group {name} already exists.", "Choose another name.", "name", name);
    }

    public static MessageInstanceInterface makeErrorStatGroupIsEmpty(String name) {
        return error(35, "The statistics group {name} is empty.", "Add members to the group.", "name", name);
    }

    public static MessageInstanceInterface makeErrorStatGroupNotExist(String name) {
        return error(36, "The statistics group {name} does not exist.", "List the groups with nas_stats -groups -list.",
                "name", name);
    }

    public static MessageInstanceInterface makeErrorStatmonConfigFile(String dm) {
        return error(37, "The configuration file of {dm} cannot be read or written.",
                "Check the Data Mover's configuration file.", "dm", dm);
    }

    public static MessageInstanceInterface makeErrorStatmonServiceRunning(String dm, int port) {
        return error(38, "The statmonService of {dm} is already running on port {port}.",
                "Stop the service first.", "dm", dm, "port", port);
    }

    public static MessageInstanceInterface makeErrorStatmonServiceStop(String dm) {
        return error(39, "The statmonService of {dm} is already stopped.", "Start the service first.", "dm", dm);
    }

    public static MessageInstanceInterface makeErrorSystemStatGroup(String name, String action) {
        return error(40, "{name} is a system statistics group and cannot be {action}.",
                "Make a group of your own.", "name", name, "action", action);
    }

    public static MessageInstanceInterface makeErrorTableOptWithoutSet(String option) {
        return error(41, "The option {option} needs a statistic set.", "Monitor a statistic set with it.",
                "option", option);
    }

    public static MessageInstanceInterface makeErrorTableOptsWhenNotValid(String option, String conflictingOption) {
        return error(42, "The option {option} is not valid with {conflictingOption}.", "Leave out one of them.",
                "option", option, "conflictingOption", conflictingOption);
    }

    public static MessageInstanceInterface makeErrorTableOptsWithMultipleSets() {
        return error(43, "Table options are valid with a single statistic set only.",
                "Monitor one statistic set with table options.");
    }

    public static MessageInstanceInterface makeErrorTooLongDescription() {
        return error(44, "The description is longer than 1000 characters.", "Shorten the description.");
    }

    public static MessageInstanceInterface makeErrorUnknownOption(String option) {
        return error(45, "Unknown option: {option}.", "See the usage.", "option", option);
    }

    public static MessageInstanceInterface makeErrorUnknownStat(String stat) {
        return error(46, "Unknown statistic: {stat}.", "List the statistics with -list.", "stat", stat);
    }

    public static MessageInstanceInterface makeErrorVirtualDM() {
        return error(47, "The target is a virtual Data Mover.", "Give a physical Data Mover.");
    }

    public static MessageInstanceInterface makeWarningEmptyStatGroup(String name) {
        return warning(48, "The statistics group {name} is now empty.", "Add members to the group or delete it.",
                "name", name);
    }

    public static MessageInstanceInterface makeWarningExistAsMemberInStatGroup(String name, String groups) {
        return warning(49, "The statistics group {name} is not deleted: it is a member of {groups}.",
                "Remove it from those groups first.", "name", name, "groups", groups);
    }

    public static MessageInstanceInterface makeWarningNotExistMemberInStatGroup(String name, String members) {
        return warning(50, "{members} are not members of the statistics group {name}.",
                "List the group's members with -info.", "name", name, "members", members);
    }

    public static MessageInstanceInterface makeWarningStopStatmonService(String dm) {
        return warning(51, "The statmonService of {dm} is running and will be stopped.", "None.", "dm", dm);
    }
}
