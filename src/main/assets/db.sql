-- Template groups; the drawer and the groups grid list them by _order. new_count is the fifth
-- column and matches the templates marked is_new in the group. _id n is group_names[n - 1].
CREATE TABLE groups (
_id INTEGER PRIMARY KEY,
name TEXT NOT NULL,
template_count INTEGER NOT NULL DEFAULT 0,
animated_count INTEGER NOT NULL DEFAULT 0,
new_count INTEGER NOT NULL DEFAULT 0,
_order INTEGER NOT NULL DEFAULT 0);
INSERT INTO groups VALUES (1, 'Frames', 3, 0, 1, 1);
INSERT INTO groups VALUES (2, 'Collages', 3, 0, 0, 2);
INSERT INTO groups VALUES (3, 'Effects', 3, 1, 1, 3);
INSERT INTO groups VALUES (4, 'Holidays', 3, 1, 2, 4);

-- Templates; popular_pos > 0 puts one on the Popular page in that order.
CREATE TABLE templates (
_id INTEGER PRIMARY KEY,
title TEXT NOT NULL,
max_photos INTEGER NOT NULL DEFAULT 1,
face_detection INTEGER NOT NULL DEFAULT 0,
is_new INTEGER NOT NULL DEFAULT 0,
is_animated INTEGER NOT NULL DEFAULT 0,
has_text INTEGER NOT NULL DEFAULT 0,
aspects TEXT,
popular_pos INTEGER NOT NULL DEFAULT 0,
group_id INTEGER NOT NULL,
order_number INTEGER NOT NULL DEFAULT 0);
INSERT INTO templates VALUES (101, 'Gold frame', 1, 0, 1, 0, 0, '1.0', 1, 1, 1);
INSERT INTO templates VALUES (102, 'Wooden frame', 1, 0, 0, 0, 0, '0.75', 0, 1, 2);
INSERT INTO templates VALUES (103, 'Polaroid', 1, 0, 0, 0, 1, '1.0', 4, 1, 3);
INSERT INTO templates VALUES (201, 'Three in a row', 3, 0, 0, 0, 0, '0.75|0.75|0.75', 2, 2, 1);
INSERT INTO templates VALUES (202, 'Two halves', 2, 0, 0, 0, 0, '0.5,0.5', 0, 2, 2);
INSERT INTO templates VALUES (203, 'Mosaic', 4, 0, 0, 0, 0, '1.0|1.0|1.0|1.0', 0, 2, 3);
INSERT INTO templates VALUES (301, 'Pencil sketch', 1, 0, 0, 0, 0, '1.0', 3, 3, 1);
INSERT INTO templates VALUES (302, 'Cartoon face', 1, 1, 1, 0, 0, '0.75', 5, 3, 2);
INSERT INTO templates VALUES (303, 'Rain', 1, 0, 0, 1, 0, '1.0', 0, 3, 3);
INSERT INTO templates VALUES (401, 'Snowfall', 1, 0, 1, 1, 1, '1.0', 0, 4, 1);
INSERT INTO templates VALUES (402, 'Santa hat', 1, 1, 1, 0, 1, '0.75', 0, 4, 2);
INSERT INTO templates VALUES (403, 'Fireworks', 1, 0, 0, 0, 0, '1.0|0.75|1.5', 0, 4, 3);
