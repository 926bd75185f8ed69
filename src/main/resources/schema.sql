-- Schema of the Govern database, in its plainest form. Each table holds one JSON column; the key
-- columns are generated from that JSON, so inserts give the JSON alone. Safe to apply more than
-- once.

CREATE SEQUENCE IF NOT EXISTS history_actions_seq;
CREATE SEQUENCE IF NOT EXISTS history_revisions_seq;
CREATE SEQUENCE IF NOT EXISTS artifacts_seq;

CREATE TABLE IF NOT EXISTS history_actions (
    history_action_json jsonb NOT NULL,
    history_action_id bigint GENERATED ALWAYS AS ((history_action_json ->> 'id')::bigint) STORED PRIMARY KEY,
    history_action_timestamp bigint GENERATED ALWAYS AS ((history_action_json ->> 'timestamp')::bigint) STORED
);

CREATE TABLE IF NOT EXISTS artifacts (
    artifact_json jsonb NOT NULL,
    artifact_id text GENERATED ALWAYS AS (artifact_json ->> 'id') STORED PRIMARY KEY,
    artifact_blueprint_id text GENERATED ALWAYS AS (artifact_json #>> '{blueprintVersionId,blueprintId}') STORED,
    artifact_version_id text GENERATED ALWAYS AS (artifact_json #>> '{blueprintVersionId,versionId}') STORED
);

CREATE TABLE IF NOT EXISTS signoffs (
    signoff_json jsonb NOT NULL,
    signoff_artifact_id text GENERATED ALWAYS AS (signoff_json #>> '{signoffId,artifactId}') STORED,
    signoff_step_id text GENERATED ALWAYS AS (signoff_json #>> '{signoffId,stepId}') STORED,
    PRIMARY KEY (signoff_artifact_id, signoff_step_id)
);

CREATE TABLE IF NOT EXISTS signoff_configurations (
    signoff_configuration_json jsonb NOT NULL,
    signoff_configuration_blueprint_id text GENERATED ALWAYS AS (signoff_configuration_json #>> '{id,blueprintVersionId,blueprintId}') STORED,
    signoff_configuration_version_id text GENERATED ALWAYS AS (signoff_configuration_json #>> '{id,blueprintVersionId,versionId}') STORED,
    signoff_configuration_step_id text GENERATED ALWAYS AS (signoff_configuration_json #>> '{id,stepId}') STORED,
    PRIMARY KEY (signoff_configuration_blueprint_id, signoff_configuration_version_id, signoff_configuration_step_id)
);

CREATE TABLE IF NOT EXISTS blueprints (
    blueprint_json jsonb NOT NULL,
    blueprint_id text GENERATED ALWAYS AS (blueprint_json ->> 'id') STORED PRIMARY KEY
);

CREATE TABLE IF NOT EXISTS blueprint_versions (
    blueprint_version_json jsonb NOT NULL,
    blueprint_version_blueprint_id text GENERATED ALWAYS AS (blueprint_version_json #>> '{id,blueprintId}') STORED,
    blueprint_version_version_id text GENERATED ALWAYS AS (blueprint_version_json #>> '{id,versionId}') STORED,
    PRIMARY KEY (blueprint_version_blueprint_id, blueprint_version_version_id)
);

CREATE TABLE IF NOT EXISTS blueprint_version_traces (
    blueprint_version_trace_json jsonb NOT NULL,
    blueprint_version_trace_blueprint_id text GENERATED ALWAYS AS (blueprint_version_trace_json #>> '{blueprintVersionId,blueprintId}') STORED,
    blueprint_version_trace_version_id text GENERATED ALWAYS AS (blueprint_version_trace_json #>> '{blueprintVersionId,versionId}') STORED,
    PRIMARY KEY (blueprint_version_trace_blueprint_id, blueprint_version_trace_version_id)
);

CREATE TABLE IF NOT EXISTS blueprint_role_assignments (
    blueprint_role_assignments_json jsonb NOT NULL,
    blueprint_role_assignments_blueprint_id text GENERATED ALWAYS AS (blueprint_role_assignments_json ->> 'blueprintId') STORED PRIMARY KEY
);

CREATE TABLE IF NOT EXISTS blueprint_permissions (
    blueprint_permissions_json jsonb NOT NULL,
    blueprint_permissions_blueprint_id text GENERATED ALWAYS AS (blueprint_permissions_json ->> 'blueprintId') STORED PRIMARY KEY
);

CREATE TABLE IF NOT EXISTS custom_pages (
    custom_page_json jsonb NOT NULL,
    custom_page_id text GENERATED ALWAYS AS (custom_page_json ->> 'id') STORED PRIMARY KEY
);

-- Each configuration item is known by its "type".
CREATE TABLE IF NOT EXISTS govern_configuration (
    configuration_item_json jsonb NOT NULL,
    configuration_item_id text GENERATED ALWAYS AS (configuration_item_json ->> 'type') STORED PRIMARY KEY
);

-- The history tables: the revision JSON, with its id and timestamp, and a copy of the entity JSON.
DO $$
DECLARE
    history text[];
BEGIN
    FOREACH history SLICE 1 IN ARRAY ARRAY[
        ['artifacts_history', 'artifact_json'],
        ['signoffs_history', 'signoff_json'],
        ['signoff_configurations_history', 'signoff_configuration_json'],
        ['blueprints_history', 'blueprint_json'],
        ['blueprint_versions_history', 'blueprint_version_json'],
        ['blueprint_version_traces_history', 'blueprint_version_trace_json'],
        ['blueprint_role_assignments_history', 'blueprint_role_assignments_json'],
        ['blueprint_permissions_history', 'blueprint_permissions_json'],
        ['custom_pages_history', 'custom_page_json'],
        ['govern_configuration_history', 'configuration_item_json']]
    LOOP
        EXECUTE format('CREATE TABLE IF NOT EXISTS %I (
            _revision_json jsonb NOT NULL,
            _revision_id bigint GENERATED ALWAYS AS ((_revision_json ->> ''id'')::bigint) STORED PRIMARY KEY,
            _revision_timestamp bigint GENERATED ALWAYS AS ((_revision_json ->> ''timestamp'')::bigint) STORED,
            %I jsonb)', history[1], history[2]);
    END LOOP;
END $$;

-- The sign-off migrations read the history of each sign-off by its keys.
ALTER TABLE signoffs_history
    ADD COLUMN IF NOT EXISTS signoff_artifact_id text GENERATED ALWAYS AS (signoff_json #>> '{signoffId,artifactId}') STORED,
    ADD COLUMN IF NOT EXISTS signoff_step_id text GENERATED ALWAYS AS (signoff_json #>> '{signoffId,stepId}') STORED;
