-- Schema and seed of the web-service stand-in; loaded into an in-memory SQLite at every start.
-- Dates are local time text 'yyyy-MM-dd HH:mm:ss', as the service sends them.
CREATE TABLE category (id INTEGER PRIMARY KEY, title TEXT, type TEXT, updated_date TEXT);
CREATE TABLE city (id INTEGER PRIMARY KEY, title TEXT, description_en TEXT, description_mm TEXT, latitude REAL, longitude REAL, type TEXT, orderby INTEGER, updated_date TEXT);
CREATE TABLE festivals (id INTEGER PRIMARY KEY, title TEXT, description TEXT, feedurl TEXT, imageurl TEXT, createddate TEXT, orderby INTEGER, status TEXT, updated_date TEXT);
CREATE TABLE promotion (id INTEGER PRIMARY KEY, title TEXT, color INTEGER, startdate TEXT, expireddate TEXT, description TEXT, weburl TEXT, type TEXT, refrenceid INTEGER, promotetype TEXT, status TEXT, updated_date TEXT);
CREATE TABLE place (id INTEGER PRIMARY KEY, latitude REAL, longitude REAL, categoryid INTEGER, cityid INTEGER, updated_date TEXT);
CREATE TABLE hotel (id INTEGER PRIMARY KEY, latitude REAL, longitude REAL, categoryid INTEGER, cityid INTEGER, updated_date TEXT);
CREATE TABLE restaurant (id INTEGER PRIMARY KEY, latitude REAL, longitude REAL, categoryid INTEGER, cityid INTEGER, updated_date TEXT);
CREATE TABLE cruise (id INTEGER PRIMARY KEY, latitude REAL, longitude REAL, jettyid INTEGER, cityid INTEGER, updated_date TEXT);
CREATE TABLE place_item (id INTEGER PRIMARY KEY, placeid INTEGER, language TEXT, title TEXT, subtitle TEXT, description TEXT, address TEXT, phoneno TEXT, updated_date TEXT);
CREATE TABLE hotel_item (id INTEGER PRIMARY KEY, hotelid INTEGER, language TEXT, title TEXT, subtitle TEXT, description TEXT, address TEXT, phoneno TEXT, updated_date TEXT);
CREATE TABLE restaurant_item (id INTEGER PRIMARY KEY, restaurantid INTEGER, language TEXT, title TEXT, subtitle TEXT, description TEXT, address TEXT, cuisine TEXT, phoneno TEXT, updated_date TEXT);
CREATE TABLE cruise_item (id INTEGER PRIMARY KEY, cruiseid INTEGER, language TEXT, title TEXT, subtitle TEXT, description TEXT, address TEXT, phoneno TEXT, updated_date TEXT);
CREATE TABLE place_rate (id INTEGER PRIMARY KEY, placeid INTEGER, numusers INTEGER, rate INTEGER, updated_date TEXT);
CREATE TABLE hotel_rate (id INTEGER PRIMARY KEY, hotelid INTEGER, numusers INTEGER, rate INTEGER, updated_date TEXT);
CREATE TABLE restaurant_rate (id INTEGER PRIMARY KEY, restaurantid INTEGER, numusers INTEGER, rate INTEGER, updated_date TEXT);
CREATE TABLE cruise_rate (id INTEGER PRIMARY KEY, cruiseid INTEGER, numusers INTEGER, rate INTEGER, updated_date TEXT);
CREATE TABLE place_review (id INTEGER PRIMARY KEY, placeid INTEGER, userid INTEGER, rate INTEGER, reviewtext TEXT, updated_date TEXT);
CREATE TABLE hotel_review (id INTEGER PRIMARY KEY, hotelid INTEGER, userid INTEGER, rate INTEGER, reviewtext TEXT, updated_date TEXT);
CREATE TABLE restaurant_review (id INTEGER PRIMARY KEY, restaurantid INTEGER, userid INTEGER, rate INTEGER, reviewtext TEXT, updated_date TEXT);
CREATE TABLE cruise_review (id INTEGER PRIMARY KEY, cruiseid INTEGER, userid INTEGER, rate INTEGER, reviewtext TEXT, updated_date TEXT);
CREATE TABLE register_user (id INTEGER PRIMARY KEY, username TEXT, emailid TEXT, password TEXT, firstname TEXT, lastname TEXT, phoneno TEXT, gender INTEGER, dob TEXT, country TEXT, city TEXT, createtype INTEGER, updated_date TEXT);
CREATE TABLE user_friend (id INTEGER PRIMARY KEY, userid INTEGER, friendid INTEGER, updated_date TEXT);
CREATE TABLE user_images (id INTEGER PRIMARY KEY, userid INTEGER, title TEXT, description TEXT, refrenceid INTEGER, imagesize TEXT, imageurl TEXT, type TEXT, updated_date TEXT);
CREATE TABLE upload (id INTEGER PRIMARY KEY, userid INTEGER, type TEXT, filename TEXT, data BLOB, updated_date TEXT);
CREATE TABLE password_reset (id INTEGER PRIMARY KEY, userid INTEGER, emailid TEXT, token TEXT, updated_date TEXT);
CREATE TABLE app_image (id INTEGER PRIMARY KEY, subtype TEXT, title TEXT);
CREATE TABLE article (id INTEGER PRIMARY KEY, title TEXT, link TEXT, description TEXT, author TEXT, category TEXT, pubdate TEXT);
CREATE TABLE fb_user (id TEXT PRIMARY KEY, name TEXT, first_name TEXT, last_name TEXT, email TEXT, gender TEXT);
CREATE TABLE fb_token (token TEXT PRIMARY KEY, fbid TEXT, expires INTEGER);
CREATE TABLE fb_object (id INTEGER PRIMARY KEY, fbid TEXT, path TEXT, data TEXT, created TEXT);
CREATE TABLE parse_installation (objectId TEXT PRIMARY KEY, installationId TEXT, deviceType TEXT, channels TEXT, email TEXT, data TEXT, createdAt TEXT, updatedAt TEXT);

INSERT INTO category SELECT *, '2024-05-01 10:00:00' FROM (VALUES (1,'Pagoda','Place'), (3,'Hotel','Hotel'),
 (6,'Restaurant','Restaurant'), (7,'To Photograph','Place'),
 (8,'Attraction','Place'), (9,'Cruise','Cruise'), (10,'Jetty','Place'));

INSERT INTO city SELECT *, '2024-05-01 10:00:00' FROM (VALUES
 (1,'Yangon','<p><b>Yangon</b> is the largest city of the country, known for its golden pagodas and colonial streets.</p>','<p><b>ရန္ကုန္</b> သည္ ႏိုင္ငံ၏ အႀကီးဆုံး ၿမိဳ႕ ျဖစ္သည္။</p>',16.8409,96.1735,'city',1),
 (2,'Mandalay','<p><b>Mandalay</b> is the royal city on the Ayeyarwady river.</p>','<p><b>မႏၲေလး</b> သည္ ဧရာဝတီ ျမစ္ကမ္း ရွိ ေ႐ႊၿမိဳ႕ေတာ္ ျဖစ္သည္။</p>',21.9588,96.0891,'city',2),
 (3,'Bagan','<p><b>Bagan</b> is the plain of thousands of ancient temples.</p>','<p><b>ပုဂံ</b> သည္ ဘုရားေပါင္း ေထာင္ခ်ီ ရွိေသာ ၿမိဳ႕ေဟာင္း ျဖစ္သည္။</p>',21.1717,94.8585,'city',3));

INSERT INTO festivals SELECT *, '2024-05-01 10:00:00' FROM (VALUES
 (1,'Thingyan Water Festival','<p>New year water festival in April.</p>','/festivals/1','/festivals/1.jpg','2024-04-13 00:00:00',1,'active'),
 (2,'Thadingyut Light Festival','<p>Festival of lights at the end of Buddhist lent.</p>','/festivals/2','/festivals/2.jpg','2024-10-17 00:00:00',2,'active'),
 (3,'Tazaungdaing Balloon Festival','<p>Hot air balloon festival in Taunggyi.</p>','/festivals/3','/festivals/3.jpg','2024-11-15 00:00:00',3,'active'));

INSERT INTO promotion SELECT *, '2024-05-01 10:00:00' FROM (VALUES
 (1,'Golden Lotus Hotel - 20% off',-2937041,'2020-01-01 00:00:00','2099-12-31 23:59:59','<p>Stay 3 nights and pay 2 at <b>Golden Lotus Hotel</b>.</p>','https://www.example.com/offers/1','hotel',1,'banner','active'),
 (2,'River Dinner Cruise',-16738680,'2020-01-01 00:00:00','2099-12-31 23:59:59','<p>Sunset dinner on the Yangon river.</p>','https://www.example.com/offers/2','cruise',1,'banner','active'),
 (3,'Find the best tea shops',-10453621,'2020-01-01 00:00:00','2099-12-31 23:59:59','<p>Search tea shops near you.</p>','https://www.example.com/offers/3','restaurant',1,'search','active'),
 (4,'Pagoda guide tours',-5317,'2020-01-01 00:00:00','2099-12-31 23:59:59','<p>Guided tours of the famous pagodas.</p>','https://www.example.com/offers/4','place',1,'listheader','active'),
 (5,'Riverside Inn featured',-14575885,'2020-01-01 00:00:00','2099-12-31 23:59:59','<p>Featured hotel.</p>','https://www.example.com/offers/5','hotel',2,'listing','active'),
 (6,'Old season sale',-6543440,'2019-01-01 00:00:00','2019-12-31 23:59:59','<p>Expired offer.</p>','https://www.example.com/offers/6','hotel',3,'banner','expired'));

INSERT INTO place SELECT *, '2024-05-01 10:00:00' FROM (VALUES (1,16.7984,96.1495,1,1), (2,16.7745,96.1588,1,1),
 (3,16.7700,96.1650,10,1), (4,21.9920,96.0960,8,2),
 (5,21.9510,96.0790,1,2), (6,21.1707,94.8680,1,3), (7,21.1620,94.8650,7,3), (8,16.7750,96.1592,10,1));
INSERT INTO place_item SELECT *, '2024-05-01 10:00:00' FROM (VALUES
 (1,1,'en','Shwedagon Pagoda','The golden stupa','The most sacred pagoda of the city, 99 metres of gold.','Singuttara Hill, Dagon Township, Yangon','+95 1 371135, +95 9 450011223'),
 (2,1,'my','ေ႐ႊတိဂုံ ေစတီေတာ္','ေ႐ႊေစတီ','ရန္ကုန္ၿမိဳ႕ ရွိ အျမင့္ျမတ္ဆုံး ေစတီ။','တိဂုံကုန္း၊ ဒဂုံ၊ ရန္ကုန္','+95 1 371135, +95 9 450011223'),
 (3,2,'en','Sule Pagoda','Heart of downtown','An octagonal pagoda in the middle of the city centre.','Sule Pagoda Road, Kyauktada, Yangon','+95 1 245678'),
 (4,2,'my','ဆူးေလ ဘုရား','ၿမိဳ႕လယ္','ၿမိဳ႕လယ္ ရွိ ဘုရား။','ဆူးေလလမ္း၊ ေက်ာက္တံတား၊ ရန္ကုန္','+95 1 245678'),
 (5,3,'en','Botahtaung Jetty','River ferries','Jetty for river cruises and ferries.','Strand Road, Botahtaung, Yangon','+95 1 290011'),
 (6,3,'my','ဗိုလ္တေထာင္ ဆိပ္ကမ္း','ဆိပ္ကမ္း','ျမစ္ကူး သေဘၤာ ဆိပ္ကမ္း။','ကမ္းနားလမ္း၊ ဗိုလ္တေထာင္၊ ရန္ကုန္','+95 1 290011'),
 (7,4,'en','Mandalay Palace','The last royal palace','Royal palace inside a square moat.','66th Street, Chanayethazan, Mandalay','+95 2 36111'),
 (8,4,'my','မႏၲေလး နန္းေတာ္','နန္းေတာ္','က်ဳံး အတြင္း ရွိ နန္းေတာ္။','၆၆ လမ္း၊ ခ်မ္းေအးသာဇံ၊ မႏၲေလး','+95 2 36111'),
 (9,5,'en','Mahamuni Pagoda','The golden Buddha','Home of the revered Mahamuni image.','84th Street, Chanmyathazi, Mandalay','+95 2 61222'),
 (10,5,'my','မဟာမုနိ ဘုရား','ဘုရားႀကီး','မဟာမုနိ ႐ုပ္ပြားေတာ္။','၈၄ လမ္း၊ ခ်မ္းျမသာစည္၊ မႏၲေလး','+95 2 61222'),
 (11,6,'en','Ananda Temple','Masterpiece of Bagan','A white temple with four standing Buddhas.','Old Bagan, Nyaung-U','+95 61 60033'),
 (12,6,'my','အာနႏၵာ ဘုရား','ပုဂံ','ဘုရားျဖဴ ႀကီး။','ပုဂံၿမိဳ႕ေဟာင္း၊ ေညာင္ဦး','+95 61 60033'),
 (13,7,'en','Shwesandaw Sunset View','Best sunset photos','Climb the terraces for the sunset over the plain.','Old Bagan, Nyaung-U','+95 61 60044'),
 (14,7,'my','ေ႐ႊဆံေတာ္ ေနဝင္ခ်ိန္','ဓာတ္ပုံ','ေနဝင္ခ်ိန္ ရႈခင္း။','ပုဂံၿမိဳ႕ေဟာင္း၊ ေညာင္ဦး','+95 61 60044'),
 (15,8,'en','Sule Ferry Point','Boats to the river','Small pier for boats to the river, by the city hall.','Maha Bandula Road, Kyauktada, Yangon','+95 1 245699'),
 (16,8,'my','ၿမိဳ႕လယ္ သေဘၤာဆိပ္','သေဘၤာ','ျမစ္သို႔ သေဘၤာ။','မဟာဗႏၶဳလလမ္း၊ ေက်ာက္တံတား၊ ရန္ကုန္','+95 1 245699'));
INSERT INTO place_rate SELECT *, '2024-05-01 10:00:00' FROM (VALUES (1,1,3,14), (2,2,2,7), (3,3,1,3),
 (4,4,2,9), (5,5,1,5), (6,6,4,19), (7,7,0,0), (8,8,0,0));

INSERT INTO hotel SELECT *, '2024-05-01 10:00:00' FROM (VALUES (1,16.7810,96.1590,3,1), (2,16.8050,96.1330,3,1),
 (3,21.9780,96.0850,3,2), (4,21.1950,94.9010,3,3));
INSERT INTO hotel_item SELECT *, '2024-05-01 10:00:00' FROM (VALUES
 (1,1,'en','Golden Lotus Hotel','4-star city hotel','Rooms with a view of the pagoda.','12 Bogyoke Road, Yangon','+95 1 380001, +95 9 420000111'),
 (2,1,'my','ေ႐ႊၾကာ ဟိုတယ္','ၾကယ္ေလးပြင့္','ဘုရား ရႈခင္း ရွိ အခန္းမ်ား။','၁၂ ဗိုလ္ခ်ဳပ္လမ္း၊ ရန္ကုန္','+95 1 380001, +95 9 420000111'),
 (3,2,'en','Riverside Inn','Guest house by the lake','Quiet rooms near Kandawgyi lake.','5 Lake Road, Yangon','+95 1 380222'),
 (4,2,'my','ကန္စပ္ တည္းခိုခန္း','တည္းခိုခန္း','ကန္ေတာ္ႀကီး အနီး။','၅ ကန္လမ္း၊ ရန္ကုန္','+95 1 380222'),
 (5,3,'en','Royal Moat Hotel','Next to the palace moat','Family hotel near the palace.','19th Street, Mandalay','+95 2 33444'),
 (6,3,'my','က်ဳံးနား ဟိုတယ္','နန္းေတာ္ အနီး','နန္းေတာ္ အနီး ဟိုတယ္။','၁၉ လမ္း၊ မႏၲေလး','+95 2 33444'),
 (7,4,'en','Temple View Lodge','Sunrise over the temples','Bungalows facing the temple plain.','Main Road, New Bagan','+95 61 65055'),
 (8,4,'my','ဘုရားျမင္ တည္းခိုခန္း','ေနထြက္ခ်ိန္','ဘုရား ရႈခင္း။','ပုဂံၿမိဳ႕သစ္','+95 61 65055'));
INSERT INTO hotel_rate SELECT *, '2024-05-01 10:00:00' FROM (VALUES (1,1,2,9), (2,2,1,4), (3,3,1,3), (4,4,0,0));

INSERT INTO restaurant SELECT *, '2024-05-01 10:00:00' FROM (VALUES (1,16.7790,96.1550,6,1), (2,16.7830,96.1610,6,1),
 (3,21.9750,96.0830,6,2), (4,21.1800,94.8900,6,3));
INSERT INTO restaurant_item SELECT *, '2024-05-01 10:00:00' FROM (VALUES
 (1,1,'en','Lucky Seven Tea House','Tea and snacks','<p>Milk tea and mohinga all day.</p>','49th Street, Yangon','Burmese','+95 1 292382'),
 (2,1,'my','လပ္ကီး ဆဲဗင္း လက္ဖက္ရည္ဆိုင္','လက္ဖက္ရည္','<p>လက္ဖက္ရည္ ႏွင့္ မုန႔္ဟင္းခါး။</p>','၄၉ လမ္း၊ ရန္ကုန္','ျမန္မာ','+95 1 292382'),
 (3,2,'en','Shan Noodle House','Shan noodles','<p>Handmade rice noodles.</p>','Anawrahta Road, Yangon','Shan','+95 9 250123456'),
 (4,2,'my','ရွမ္း ေခါက္ဆြဲ','ေခါက္ဆြဲ','<p>ဆန္ ေခါက္ဆြဲ။</p>','အေနာ္ရထာလမ္း၊ ရန္ကုန္','ရွမ္း','+95 9 250123456'),
 (5,3,'en','Golden Duck Mandalay','Roast duck','<p>Chinese style roast duck by the moat.</p>','80th Street, Mandalay','Chinese','+95 2 36808'),
 (6,3,'my','ေ႐ႊဘဲ','ဘဲကင္','<p>ဘဲကင္ ဆိုင္။</p>','၈၀ လမ္း၊ မႏၲေလး','တ႐ုတ္','+95 2 36808'),
 (7,4,'en','Be Kind to Animals','Vegetarian','<p>Vegetarian curries in Nyaung-U.</p>','Main Road, Nyaung-U','Vegetarian','+95 61 60788'),
 (8,4,'my','သက္သတ္လြတ္ စားေသာက္ဆိုင္','သက္သတ္လြတ္','<p>သက္သတ္လြတ္ ဟင္း။</p>','ေညာင္ဦး','သက္သတ္လြတ္','+95 61 60788'));
INSERT INTO restaurant_rate SELECT *, '2024-05-01 10:00:00' FROM (VALUES (1,1,5,22), (2,2,2,8), (3,3,1,4), (4,4,3,14));

INSERT INTO cruise SELECT *, '2024-05-01 10:00:00' FROM (VALUES (1,16.7697,96.1655,3,1), (2,21.9830,96.0500,3,2));
INSERT INTO cruise_item SELECT *, '2024-05-01 10:00:00' FROM (VALUES
 (1,1,'en','Yangon River Dinner Cruise','Sunset dinner','Two hours on the river with dinner.','Botahtaung Jetty, Yangon','+95 1 290099'),
 (2,1,'my','ရန္ကုန္ျမစ္ ညစာ ခရီး','ညစာ','ျမစ္ေပၚ ညစာ။','ဗိုလ္တေထာင္ ဆိပ္ကမ္း','+95 1 290099'),
 (3,2,'en','Ayeyarwady Day Cruise','Mandalay to Bagan','A day on the great river.','Gawein Jetty, Mandalay','+95 2 34567'),
 (4,2,'my','ဧရာဝတီ ေန႔ခင္း ခရီး','မႏၲေလး မွ ပုဂံ','ျမစ္ႀကီး ခရီး။','ေဂၚဝိန္ ဆိပ္ကမ္း','+95 2 34567'));
INSERT INTO cruise_rate SELECT *, '2024-05-01 10:00:00' FROM (VALUES (1,1,2,9), (2,2,1,5));

-- passwords: md5 hex of 'alice123' and 'bob123'; the Facebook user's password is its Facebook id
INSERT INTO register_user VALUES
 (1,'alice','alice@example.com','7abdccbea8473767e91378e37850d296','Alice','Aung','+95 9 111111',2,'1990-02-14 00:00:00','Myanmar','Yangon',1,'2024-05-01 10:00:00'),
 (2,'bob','bob@example.com','2acba7f51acfd4fd5102ad090fc612ee','Bob','Kyaw','+95 9 222222',1,'1988-07-01 00:00:00','Myanmar','Mandalay',1,'2024-05-01 10:00:00'),
 (3,'Chan Mya','chanmya@example.com','100000000000001','Chan','Mya','',2,NULL,'','',2,'2024-05-01 10:00:00');
INSERT INTO user_friend SELECT *, '2024-05-01 10:00:00' FROM (VALUES (1,1,2), (2,3,1));
INSERT INTO user_images SELECT *, '2024-05-01 10:00:00' FROM (VALUES
 (1,1,'At the pagoda','Evening visit',1,'640x400','/user/1/checkin_1.jpg','checkin'),
 (2,1,'Tea time','Milk tea',2,'640x400','/user/1/checkin_2.jpg','checkin'),
 (3,2,'Palace walls','Moat at sunset',3,'640x400','/user/2/checkin_3.jpg','checkin'));
INSERT INTO place_review VALUES (1,1,1,5,'<p>Beautiful at <b>sunset</b>.</p>','2024-05-02 18:30:00'), (2,1,2,4,'Crowded but worth it.','2024-05-03 09:15:00'),
 (3,6,2,5,'Amazing temple.','2024-05-04 11:00:00');
INSERT INTO hotel_review VALUES (1,1,2,4,'Clean rooms, friendly staff.','2024-05-02 20:00:00');
INSERT INTO restaurant_review VALUES (1,1,1,5,'Best milk tea in town.','2024-05-02 08:00:00');
INSERT INTO cruise_review VALUES (1,1,1,4,'Lovely dinner on the river.','2024-05-05 21:00:00');

INSERT INTO app_image VALUES (1,'home','Shwedagon at dusk'), (2,'home','Sule roundabout'), (3,'home','Kandawgyi lake'), (4,'home','Mandalay hill'),
 (5,'home','Palace moat'), (6,'home','U Bein bridge'), (7,'home','Bagan balloons'), (8,'home','Ananda temple'), (9,'home','Inle fishermen'), (10,'home','Ngapali beach');

INSERT INTO article VALUES
 (1,'Ten things to do in Yangon','/articles/1','<p>From tea shops to the circle line train.</p>','editor@example.com (Editor)','Yangon','2024-04-10 09:00:00'),
 (2,'A weekend in Mandalay','/articles/2','<p>Palace, hill and the famous bridge.</p>','editor@example.com (Editor)','Mandalay','2024-04-20 09:00:00'),
 (3,'Sunrise over Bagan','/articles/3','<p>Where to watch the balloons rise.</p>','editor@example.com (Editor)','Bagan','2024-05-01 07:30:00');

INSERT INTO fb_user VALUES ('100000000000001','Chan Mya','Chan','Mya','chanmya@example.com','female'),
 ('100000000000002','David Tun','David','Tun','davidtun@example.com','male');
