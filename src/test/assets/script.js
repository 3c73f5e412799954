document.title = 'from assets';
