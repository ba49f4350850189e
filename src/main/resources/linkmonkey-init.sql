CREATE TABLE MetaData (
    lookupKey VARCHAR PRIMARY KEY,
    metadata VARCHAR
);

CREATE TABLE Tag (
    id IDENTITY PRIMARY KEY,
    name VARCHAR NOT NULL,
    tagLevel INT,
    isShownOnHomePage INT,
    modifiedTime BIGINT
);

CREATE TABLE File (
    id IDENTITY PRIMARY KEY,
    name VARCHAR,
    imageUrl VARCHAR,
    notes VARCHAR,
    fileType VARCHAR,
    url VARCHAR,
    votes INT,
    isProcessed INT,
    modifiedTime BIGINT,
    extraInfo VARCHAR,
    dueDateTime BIGINT,
    sourceSystemId VARCHAR,
    searchText VARCHAR
);

CREATE TABLE FileTag (
    fileId INT NOT NULL,
    tagId INT NOT NULL
);

CREATE TABLE SyncedDevices (
    deviceId VARCHAR PRIMARY KEY,
    deviceType VARCHAR,
    status VARCHAR,
    modifiedTime BIGINT
);
