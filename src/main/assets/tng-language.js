var tngLanguage = {};
